// Stand-in for the speed-dial library (com.leinardi.android:speed-dial), which is not served here. A small working
// speed-dial button: a vertical LinearLayout of mini FloatingActionButtons (the action items, each with the item's id)
// above the main FloatingActionButton. The main button toggles it; open() shows the items and the overlay, close()
// hides them; a tap on an item reports onActionSelected and closes unless the listener returns true; a tap on the
// overlay closes. Only the members the app calls.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class SpeedDialView extends LinearLayout {
    public interface OnActionSelectedListener {
        boolean onActionSelected(SpeedDialActionItem actionItem);
    }

    public interface OnChangeListener {
        boolean onMainActionSelected();

        void onToggleChanged(boolean isOpen);
    }

    private final FloatingActionButton mainFab;
    private SpeedDialOverlayLayout overlay;
    private OnActionSelectedListener actionSelectedListener;
    private OnChangeListener changeListener;
    private int openedColor;
    private int closedColor;
    private boolean isOpen;

    public SpeedDialView(Context context) {
        this(context, null);
    }

    public SpeedDialView(Context context, AttributeSet attrs) {
        // XML attributes reach only LinearLayout, and the icon is fixed; the real view reads its
        // own attributes, such as the main button's icon and colours.
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mainFab = new FloatingActionButton(context);
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        mainFab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (isOpen) {
                    close();
                } else if (changeListener == null || !changeListener.onMainActionSelected()) {
                    open();
                }
            }
        });
        addView(mainFab);
    }

    public FloatingActionButton getMainFab() {
        return mainFab;
    }

    public void setMainFabOpenedBackgroundColor(int color) {
        openedColor = color;
        updateMainFab();
    }

    public void setMainFabClosedBackgroundColor(int color) {
        closedColor = color;
        updateMainFab();
    }

    public void setOverlayLayout(SpeedDialOverlayLayout overlayLayout) {
        overlay = overlayLayout;
        if (overlay == null) return;
        overlay.setVisibility(isOpen ? VISIBLE : GONE);
        overlay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
    }

    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        actionSelectedListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    public void addActionItem(final SpeedDialActionItem item) {
        FloatingActionButton fab = new FloatingActionButton(getContext());
        fab.setId(item.getId());
        fab.setSize(FloatingActionButton.SIZE_MINI);
        fab.setImageResource(item.getFabImageResource());
        // The label becomes only a content description; the real view shows it as a visible label
        // beside the mini button.
        fab.setContentDescription(item.getLabel());
        fab.setBackgroundTintList(ColorStateList.valueOf(item.getFabBackgroundColor()));
        fab.setVisibility(isOpen ? VISIBLE : GONE);
        fab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                boolean consumed = actionSelectedListener != null && actionSelectedListener.onActionSelected(item);
                if (!consumed) close();
            }
        });
        // Items stack above the main button, the first added nearest to it.
        addView(fab, 0);
    }

    public void clearActionItems() {
        while (getChildCount() > 1) {
            removeViewAt(0);
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void open() {
        toggle(true);
    }

    /**
     * The animate flag is ignored and the items appear at once, where the real view can animate
     * the opening.
     */
    public void open(boolean animate) {
        toggle(true);
    }

    public void close() {
        toggle(false);
    }

    private void toggle(boolean open) {
        if (isOpen == open) return;
        isOpen = open;
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
        if (overlay != null) overlay.setVisibility(open ? VISIBLE : GONE);
        updateMainFab();
        if (changeListener != null) changeListener.onToggleChanged(open);
    }

    private void updateMainFab() {
        mainFab.setBackgroundTintList(ColorStateList.valueOf(isOpen ? openedColor : closedColor));
    }
}
