/*
 * Animates one float property of a target between a start and an end value. The start defaults to
 * the property's current value, read through a reflected getter at construction. Each interpolated
 * value is written back through the reflected setter.
 */
package rs.lib.animation;

import java.lang.reflect.InvocationTargetException;

import rs.lib.Logger;

public class FloatValuesHolder extends PropertyValuesHolder {

    private float startValue = 0f;
    private float endValue = 1f;

    public FloatValuesHolder(Object target, String propertyName) {
        super(target, propertyName, Float.class);
        try {
            // If the getter call throws, the exception is logged and the start stays at 0.
            setStartValue((Float) getter.invoke(target));
        } catch (IllegalAccessException e) {
            Logger.logException(e);
        } catch (InvocationTargetException e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void applyValue(float value) {
        // A linear mix of an already interpolated fraction: start 10, end 30 and value 0.25 give
        // 10 + 20 * 0.25 = 15.
        float v = startValue + (endValue - startValue) * value;
        // One argument array is reused for every setter call.
        args[0] = v;
        try {
            setter.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.logException(e);
        } catch (InvocationTargetException e) {
            Logger.logException(e);
        }
    }

    public void setStartValue(float value) {
        if(startValue == value) return;
        startValue = value;
    }

    public void setEndValue(float value) {
        if(endValue == value) return;
        endValue = value;
    }
}
