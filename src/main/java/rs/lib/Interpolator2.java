/*
 * Piecewise interpolation: setInput copies the points into parallel x and value lists, and get
 * finds the pair of points around x and hands the fraction t to doInterpolate, which subclasses
 * override. myIndex remembers the last interval found, so nearby lookups start close. Points must
 * arrive in ascending x, because setInput does not sort them.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rs.lib.util.CoreUtil;

public class Interpolator2 {

	protected ArrayList<Float> myXVector;
	protected ArrayList<Object> myYVector;
	protected int myIndex;

	public Interpolator2(InterpolationPoint[] points) {
		if (points != null) setInput(points);
	}

	public final void setInput(InterpolationPoint[] points) {
		myXVector = new ArrayList<Float>();
		myYVector = new ArrayList<Object>();

		int i, n;
		for (i = 0, n = points.length; i < n; i++) {
			InterpolationPoint p = points[i];
			myXVector.add(p.x);
			myYVector.add(p.value);
		}
		myIndex = myXVector.size() / 2;
	}

	public final Object get(float x) {
		int i = myIndex;

		// get interval which x belongs to
		float a = myXVector.get(i), b;
		// Below the first x the first value is returned; at or past the last x, the last value is
		// returned.
		while (x < a) {
			// "while" will loop backward up to 0
			if (i == 0) return myYVector.get(i);
			i--;
			this.myIndex = i;
			a = myXVector.get(i);
		}
		int n = myXVector.size();
		while (x >= a) {
			// "while" will loop forward up to n-1
			i++;
			if (i == n) return myYVector.get(n - 1);
			b = myXVector.get(i);
			this.myIndex = i - 1;
			a = b;
		}
		// get interpolated value
		a = myXVector.get(i - 1);
		b = myXVector.get(i);
		// Example: with xs 0, 10 and 20 and x 15, the search ends with i 2, so t is
		// (15-10)/(20-10) = 0.5.
		float t = (x - a) / (b - a);
		return doInterpolate(t, myYVector.get(i - 1), myYVector.get(i));
	}

	public final ArrayList<Float> getXVector() {
		return myXVector;
	}
	public final ArrayList<Object> getYVector() {
		return myYVector;
	}
	
	protected Object doInterpolate(float t, Object a, Object b) {
		return null;
	}

	public static void sort(ArrayList<Float> sortVector) {
		Collections.sort(sortVector, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareFloats((Float) lhs, (Float) rhs);
			}
			
			public int compareFloats(Float a, Float b) {
				return CoreUtil.compareFloats(a, b);
			}
		});
	}
	
}
