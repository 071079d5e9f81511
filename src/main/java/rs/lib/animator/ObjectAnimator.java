/*
 * ofFloat stores the values. When Animator.start() runs, readStartValues builds a
 * FloatValuesHolder for the property and sets its start and end from those values. Each frame then
 * passes the fraction to the holder's animate().
 */
package rs.lib.animator;

import rs.lib.animation.FloatValuesHolder;

/**
 * Animates a float property of an object through its setter and getter (e.g. "x": setX/getX). With one
 * value the property goes from where it is to that value, with two from the first to the second.
 */
public class ObjectAnimator extends Animator {
	private final Object myTarget;
	private final String myProperty;
	private float[] myValues;
	private FloatValuesHolder myHolder;

	private ObjectAnimator(Object target, String property) {
		myTarget = target;
		myProperty = property;
	}

	public static ObjectAnimator ofFloat(Object target, String property, float... values) {
		ObjectAnimator animator = new ObjectAnimator(target, property);
		animator.setFloatValues(values);
		return animator;
	}

	public void setFloatValues(float... values) {
		myValues = values;
	}

	@Override
	protected void readStartValues() {
		myHolder = new FloatValuesHolder(myTarget, myProperty);
		int n = myValues.length;
		// With no values nothing is set, and update() skips every frame.
		if (n == 0) return;
		// Only a second value makes the first one the start. For example, ofFloat(v, "x", 5) sets
		// just the end 5, while ofFloat(v, "x", 0, 5) sets start 0 and end 5.
		if (n > 1) myHolder.setStartValue(myValues[0]);
		myHolder.setEndValue(myValues[n - 1]);
	}

	@Override
	protected void update(float fraction) {
		if (myValues.length == 0) return;
		myHolder.animate(fraction);
	}
}
