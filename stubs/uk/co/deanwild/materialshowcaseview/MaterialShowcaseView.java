// Stand-in for the MaterialShowcaseView library (uk.co.deanwild:materialshowcaseview), which is not served here,
// as SpeedDialFragment uses it (with its Builder). A small working
// overlay: show() covers the activity with the mask colour and reports onShowcaseDisplayed; a tap (on the target,
// when setDismissOnTargetTouch) or hide() removes it and reports onShowcaseDismissed. A touch on the target passes
// through to it when setTargetTouchable. Only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private boolean targetTouchable;
    private boolean dismissOnTargetTouch;
    private IShowcaseListener listener;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
    }

    public void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    public void hide() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onTarget = false;
        if (target != null) {
            Rect r = new Rect();
            target.getGlobalVisibleRect(r);
            onTarget = r.contains((int) event.getRawX(), (int) event.getRawY());
        }
        if (event.getAction() == MotionEvent.ACTION_UP && (!onTarget || dismissOnTargetTouch)) hide();
        return !(onTarget && targetTouchable);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /**
         * The colour fills the whole overlay and no hole is cut around the target. The library
         * draws a circle or rectangle that shows the target through the mask.
         */
        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public Builder setTargetTouchable(boolean value) {
            view.targetTouchable = value;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean value) {
            view.dismissOnTargetTouch = value;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
