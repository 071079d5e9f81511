/*
 * Animates the x and y properties of one target together, driving two float holders from the same
 * fraction so both coordinates move in step.
 */
package rs.lib.animation;

/**
 * Animates point
 */
public class PointAnimator extends AnimatorBase {

    private FloatValuesHolder xHolder;
    private FloatValuesHolder yHolder;

    public PointAnimator(Object target) {

        xHolder = new FloatValuesHolder(target, "x");
        yHolder = new FloatValuesHolder(target, "y");
    }

    /**
     * The value has already passed through this animator's interpolator. Each holder applies its
     * own interpolator only if one is set.
     */
    @Override
    protected void applyValue(float value) {
        xHolder.animate(value);
        yHolder.animate(value);
    }

    public void setStartValues(float x,float y) {
        xHolder.setStartValue(x);
        yHolder.setStartValue(y);
    }

    public void setEndValues(float x, float y) {
        xHolder.setEndValue(x);
        yHolder.setEndValue(y);
    }

}
