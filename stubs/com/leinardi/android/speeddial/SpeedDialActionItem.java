// Stand-in for the speed-dial library (com.leinardi.android:speed-dial), which is not served here: one action
// item of SpeedDialView (id, icon, label, background colour). Only the members the app calls.
package com.leinardi.android.speeddial;

public class SpeedDialActionItem {
    private final int id;
    private final int fabImageResource;
    private final String label;
    private final int fabBackgroundColor;

    private SpeedDialActionItem(Builder builder) {
        id = builder.id;
        fabImageResource = builder.fabImageResource;
        label = builder.label;
        fabBackgroundColor = builder.fabBackgroundColor;
    }

    public int getId() {
        return id;
    }

    public int getFabImageResource() {
        return fabImageResource;
    }

    public String getLabel() {
        return label;
    }

    public int getFabBackgroundColor() {
        return fabBackgroundColor;
    }

    public static class Builder {
        private final int id;
        private final int fabImageResource;
        private String label;
        /**
         * When never set this stays 0, which SpeedDialView applies as a fully transparent tint;
         * the real library treats an unset colour as the theme's colour.
         */
        private int fabBackgroundColor;

        public Builder(int id, int fabImageResource) {
            this.id = id;
            this.fabImageResource = fabImageResource;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setFabBackgroundColor(int color) {
            fabBackgroundColor = color;
            return this;
        }

        public SpeedDialActionItem create() {
            return new SpeedDialActionItem(this);
        }
    }
}
