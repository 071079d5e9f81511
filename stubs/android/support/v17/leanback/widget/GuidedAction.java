// Replacement of the leanback library's GuidedAction (com.android.support:leanback-v17), which is not served here:
// one choice of a guided step, with its title, description, icon and checked state; actions of one check set act
// as radio buttons. Only the members the TV code uses.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * build() returns the builder's one instance, so a second build() gives the same action and later
 * builder calls change it; the library makes a new GuidedAction on each call.
 */
public class GuidedAction {
    public static final int NO_CHECK_SET = 0;

    public static class Builder {
        private final GuidedAction action = new GuidedAction();

        public Builder() {
        }

        public Builder(Context context) {
        }

        public Builder id(long id) {
            action.id = id;
            return this;
        }

        public Builder title(CharSequence title) {
            action.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            action.description = description;
            return this;
        }

        public Builder checkSetId(int checkSetId) {
            action.checkSetId = checkSetId;
            return this;
        }

        public GuidedAction build() {
            return action;
        }
    }

    private long id;
    private CharSequence title;
    private CharSequence description;
    private int checkSetId = NO_CHECK_SET;
    private boolean checked;
    private Drawable icon;

    public long getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public int getCheckSetId() {
        return checkSetId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
