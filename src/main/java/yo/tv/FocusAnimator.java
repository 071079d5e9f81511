/*
 * Each call works out one target scale from enlarge and amount, then sets it at once or animates
 * to it through the view's property animator for the stored duration.
 */
package yo.tv;

import android.view.View;

/**
 * Scales a view as it gains or loses focus (or selection). By default the focused view keeps its size and an
 * unfocused one is shrunk by the amount; with enlarge the focused view grows by the amount instead.
 */
public class FocusAnimator {
    private final View view;
    private final int duration;
    public boolean enlarge = false;
    public float amount;

    /**
     * @param scale the focused view's size against the unfocused one, e.g. 1.2
     */
    public FocusAnimator(View view, float scale, int duration) {
        this.view = view;
        this.duration = duration;
        // amount is the fraction of growth: a scale of 1.2 gives 0.2.
        amount = scale - 1;
    }

    /**
     * @param immediate true sets the scale at once, without animation
     */
    public void animate(boolean focused, boolean immediate) {
        float scale;
        if (enlarge) {
            scale = focused ? 1 + amount : 1;
        } else {
            // Dividing by 1 + amount keeps the same ratio as enlarging. With amount 0.2, an
            // unfocused view gets about 0.833, so a focused one is 1.2 times it.
            scale = focused ? 1 : 1 / (1 + amount);
        }
        if (immediate) {
            // A running animation is cancelled first, or it would go on and overwrite the scale
            // set here.
            view.animate().cancel();
            view.setScaleX(scale);
            view.setScaleY(scale);
            return;
        }
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration);
    }
}
