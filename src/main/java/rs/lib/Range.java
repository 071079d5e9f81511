/*
 * A mutable float interval, with two names for each end and four for one random draw inside it.
 */
package rs.lib;

import rs.lib.util.RandomUtil;

/**
 * A span of float values from min (start) to max (end).
 */
public class Range {
	private float myMin;
	private float myMax;

	public Range(float min, float max) {
		myMin = min;
		myMax = max;
	}

	public void set(float min, float max) {
		myMin = min;
		myMax = max;
	}

	public float getMin() {
		return myMin;
	}

	public float getMax() {
		return myMax;
	}

	public float getStart() {
		return myMin;
	}

	public float getEnd() {
		return myMax;
	}

	/**
	 * Midpoint, e.g. 2 and 6 give 4. Nothing checks that min is not above max.
	 */
	public float getCenter() {
		return (myMin + myMax) / 2;
	}

	/**
	 * A random value between min and max.
	 */
	public float random() {
		// The draw is delegated to RandomUtil.randomValue with this range, so nextRandom,
		// nextValue and randomise all give the same kind of value.
		return RandomUtil.randomValue(this);
	}

	public float nextRandom() {
		return random();
	}

	public float nextValue() {
		return random();
	}

	public float randomise() {
		return random();
	}

	public String toString() {
		return "[" + myMin + ", " + myMax + "]";
	}
}
