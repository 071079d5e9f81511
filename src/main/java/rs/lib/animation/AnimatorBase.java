package rs.lib.animation;

import android.view.animation.Interpolator;

/**
 * Base class for animator.
 *
 * Concrete class provides start and end values of a property, all this class need is a fraction, used as input for interpolator
 */
public abstract class AnimatorBase {
    protected Interpolator interpolator;

    /**
     *
     * @param fraction 0 to 1
     */
    public void animate(float fraction) {
        // With no interpolator, the raw fraction is passed through unchanged.
        fraction = interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
        applyValue(fraction);
    }

    protected abstract void applyValue(float fraction);
}
