/*
 * A pass list is filled with 0..mySize-1 when it is empty, and each next() call removes one entry
 * at a random position. The shared RandomGenerator, built from the seed, decides every draw.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out indices in [0, size) in a random order; every index comes once per pass, and a new
 * pass begins when all have come. With a seed the order is the same each time.
 */
public class IndexSequence {
	private final int mySize;
	private final RandomGenerator myRandom;
	private final List<Integer> myPass = new ArrayList<Integer>();

	public IndexSequence(int size, int count) {
		this(size, count, size, Float.NaN);
	}

	public IndexSequence(int size, int count, int passSize) {
		this(size, count, passSize, Float.NaN);
	}

	/**
	 * count is how many indices the caller means to take, passSize how many make a pass (at most size).
	 */
	public IndexSequence(int size, int count, int passSize, float seed) {
		// For example, size 10 and passSize 4 give passes over 0..3. A size of 0 or less still
		// gives passes of the single index 0.
		mySize = Math.max(1, Math.min(size, passSize));
		myRandom = new RandomGenerator(seed);
	}

	public int next() {
		// Refills when the pass is used up, which also fills the list on the first call.
		if (myPass.isEmpty()) {
			for (int i = 0; i < mySize; i++) myPass.add(i);
		}
		int k = (int) Math.floor(myRandom.nextRandom() * myPass.size());
		// Keeps k in range if the scaled draw reaches the list size.
		if (k >= myPass.size()) k = myPass.size() - 1;
		// Removing the drawn index is what stops it from repeating within the pass.
		return myPass.remove(k);
	}
}
