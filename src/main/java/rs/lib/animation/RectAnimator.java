/*
 * Animates the x, y, width and height properties of one target together, each through its own
 * float holder driven by the same fraction. Start values default to the target's current values,
 * read at construction. End values stay at 1 until setEndValues is called.
 */
package rs.lib.animation;

/**
 * Animates rectangle object(target)
 */
public class RectAnimator extends AnimatorBase {

    private FloatValuesHolder xHolder;
    private FloatValuesHolder yHolder;
    private FloatValuesHolder widthHolder;
    private FloatValuesHolder heightHolder;

    public RectAnimator(Object target) {

        xHolder = new FloatValuesHolder(target, "x");
        yHolder = new FloatValuesHolder(target, "y");
        widthHolder = new FloatValuesHolder(target, "width");
        heightHolder = new FloatValuesHolder(target, "height");
    }

    /**
     * All four properties get the same fraction, so position and size change in step.
     */
    @Override
    protected void applyValue(float value) {
        xHolder.animate(value);
        yHolder.animate(value);
        widthHolder.animate(value);
        heightHolder.animate(value);
    }

    /**
     * Calling this after construction replaces the start values read from the target's getters.
     */
    public void setStartValues(float x,float y, float width, float height) {
        xHolder.setStartValue(x);
        yHolder.setStartValue(y);
        widthHolder.setStartValue(width);
        heightHolder.setStartValue(height);
    }

    public void setEndValues(float x, float y,float width, float height) {
        xHolder.setEndValue(x);
        yHolder.setEndValue(y);
        widthHolder.setEndValue(width);
        heightHolder.setEndValue(height);
    }

}
