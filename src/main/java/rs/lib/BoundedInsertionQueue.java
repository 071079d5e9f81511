/*
 * InsertionQueue that drops its oldest entries before each add so its size stays within capacity.
 */
package rs.lib;

public class BoundedInsertionQueue extends InsertionQueue {

	private int capacity;

	public BoundedInsertionQueue(int n) {
		// Capacity stays 1 when n is not positive.
		this.capacity = 1;
		if (n > 0) setCapacity(n);
	}

	@Override
	public void add(Object key, Object value) {
		int n = 100;
		while (size() >= this.capacity) {
			if (n-- <= 0) {
				Logger.logSevere("infinite loop in QueueCache");
				break;
			}
			poll();
		}
		super.add(key, value);
	}

	public void setCapacity(int n) {
		if (n < 1) {
			Logger.logSevere("Unexpected n value, n="+n);
			return;
		}
		this.capacity = n;
	}
}
