/*
 * A tween is built by to() or create() and given an end value, then run through Animator.start().
 * start() calls readStartValues(), which reads the present value with the getter, and after that
 * update() runs on every frame. update() passes the fraction to the inner Holder, whose applyValue
 * computes the in-between value and writes it with the setter. With a ColorEvaluator the values
 * are Integer colors; without one they are Numbers blended linearly. Tween listeners are notified
 * on top of the Animator's own listener dispatch.
 */
package rs.lib.animation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.animator.Animator;

/**
 * Moves a property of a display object (e.g. "alpha", "y", or "color" with a ColorEvaluator) from its
 * present value to a target value over the duration, on the thread that starts it.
 */
public class Tween extends Animator {
    private Object myTarget;
    private final String myProperty;
    private final ColorEvaluator myEvaluator;
    private Object myEndValue;
    private Object myStartValue;
    private Holder myHolder;
    private final ArrayList<TweenListener> myTweenListeners = new ArrayList<TweenListener>();

    /**
     * Sets the property by reflection, as the other holders of this package do.
     */
    private class Holder extends PropertyValuesHolder {
        Holder(Object target, String property, Class type) {
            super(target, property, type);
        }

        Object read() {
            try {
                // A failed read is logged and returns null, which then makes update() skip every
                // frame.
                return getter.invoke(target);
            } catch (IllegalAccessException e) {
                Logger.logException(e);
            } catch (InvocationTargetException e) {
                Logger.logException(e);
            }
            return null;
        }

        @Override
        protected void applyValue(float fraction) {
            if (myEvaluator != null) {
                // In color mode both values must be Integer, or the casts throw
                // ClassCastException.
                args[0] = myEvaluator.evaluate(fraction, (Integer) myStartValue, (Integer) myEndValue);
            } else {
                float a = ((Number) myStartValue).floatValue();
                // Linear blend, e.g. start 0, end 10 and fraction 0.3 give 3. A fraction above 1
                // from an overshooting interpolator carries the value past the end.
                args[0] = a + (((Number) myEndValue).floatValue() - a) * fraction;
            }
            try {
                // args[0] carries the new value into the setter.
                setter.invoke(target, args);
            } catch (IllegalAccessException e) {
                Logger.logException(e);
            } catch (InvocationTargetException e) {
                Logger.logException(e);
            }
        }
    }

    private Tween(Object target, String property, ColorEvaluator evaluator) {
        myTarget = target;
        myProperty = property;
        myEvaluator = evaluator;
    }

    public static Tween to(Object target, String property, float... targets) {
        Tween tween = new Tween(target, property, null);
        tween.setTargets(targets);
        return tween;
    }

    public static Tween create(Object target, String property) {
        return new Tween(target, property, null);
    }

    public static Tween create(Object target, String property, ColorEvaluator evaluator) {
        return new Tween(target, property, evaluator);
    }

    public void setTarget(Object value) {
        myTarget = value;
    }

    /**
     * The value to go to (the last one given).
     */
    public void setTargets(float... values) {
        // An empty call keeps the previous end value. Values before the last one are not used.
        if (values.length != 0) myEndValue = values[values.length - 1];
    }

    public void setEndValue(Object value) {
        myEndValue = value;
    }

    public void addListener(TweenListener listener) {
        myTweenListeners.add(listener);
    }

    public void removeListener(TweenListener listener) {
        myTweenListeners.remove(listener);
    }

    @Override
    protected void readStartValues() {
        // The holder is rebuilt on each start, typed Integer for colors and Float otherwise. The
        // start value is read at that moment, so a restarted tween begins from wherever the
        // property now is.
        myHolder = new Holder(myTarget, myProperty, myEvaluator != null ? Integer.class : Float.class);
        myStartValue = myHolder.read();
    }

    @Override
    protected void update(float fraction) {
        // With no end value, or when reading the start failed, frames do nothing.
        if (myEndValue == null || myStartValue == null) return;
        myHolder.animate(fraction);
    }

    @Override
    protected void dispatch(int type) {
        super.dispatch(type);
        // Cancel is not passed to tween listeners. Because Animator.cancel() dispatches END right
        // after CANCEL, a cancelled tween still ends with onTweenEnd.
        if (type == CANCEL) return;
        TweenEvent event = new TweenEvent(this);
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called.
        ArrayList<TweenListener> listeners = new ArrayList<TweenListener>(myTweenListeners);
        for (TweenListener listener : listeners) {
            // Every type other than START goes to onTweenEnd.
            if (type == START) listener.onTweenStart(event);
            else listener.onTweenEnd(event);
        }
    }
}
