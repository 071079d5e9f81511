/*
 * Each helper walks a collection in iterator order, writing the element and its index into one
 * callback object before calling it. It then stops, collects or continues based on the callback.
 * The same callback is reused, so its fields are overwritten at each step and afterwards hold the
 * last element visited.
 */
package rs.lib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Searching and walking collections with small callback objects; the callback sees the current
 * element as item (also current, getItem(), item(), current()) and its position as index.
 */
public class CollectionUtils {

	public static abstract class Cursor<T> {
		public T item;
		public T current;
		public int index;

		/**
		 * Package-private, so only these helpers fill the cursor; item and current always receive
		 * the same value.
		 */
		void set(T value, int i) {
			item = current = value;
			index = i;
		}

		public T getItem() {
			return item;
		}

		public T item() {
			return item;
		}

		public T current() {
			return item;
		}
	}

	/**
	 * matches() reads the item and index set just before it is called.
	 */
	public static abstract class IndexPredicate<T> extends Cursor<T> {
		protected abstract boolean matches();
	}

	public static abstract class ItemAction<T> extends Cursor<T> {
		public abstract void run();
	}

	public static abstract class ItemRunnable<T> extends ItemAction<T> {
	}

	public static abstract class IndexedAction<T> extends ItemAction<T> {
	}

	/**
	 * The index of the first element that matches, or -1.
	 */
	public static <T> int findIndex(Collection<T> items, IndexPredicate<T> predicate) {
		// For [a, b, c] and a predicate true for b: a at 0 fails and b at 1 matches, so the result
		// is 1. An empty collection gives -1.
		int i = 0;
		for (T item : items) {
			predicate.set(item, i);
			if (predicate.matches()) return i;
			i++;
		}
		return -1;
	}

	/**
	 * indexOf, indexOfGroup and indexOfItem all return exactly findIndex's result.
	 */
	public static <T> int indexOf(Collection<T> items, IndexPredicate<T> predicate) {
		return findIndex(items, predicate);
	}

	public static <T> int indexOfGroup(Collection<T> items, IndexPredicate<T> predicate) {
		return findIndex(items, predicate);
	}

	public static <T> int indexOfItem(Collection<T> items, IndexPredicate<T> predicate) {
		return findIndex(items, predicate);
	}

	/**
	 * The first element that matches, or null.
	 */
	public static <T> T find(Collection<T> items, IndexPredicate<T> predicate) {
		// null is returned both when nothing matches and when the matching element is itself null.
		int i = 0;
		for (T item : items) {
			predicate.set(item, i++);
			if (predicate.matches()) return item;
		}
		return null;
	}

	public static <T> T findFirst(Collection<T> items, IndexPredicate<T> predicate) {
		return find(items, predicate);
	}

	/**
	 * A new list of the elements that match, in their order.
	 */
	public static <T> List<T> filter(Collection<T> items, IndexPredicate<T> predicate) {
		// Always a new list; no match or an empty input gives an empty list.
		List<T> result = new ArrayList<T>();
		int i = 0;
		for (T item : items) {
			predicate.set(item, i++);
			if (predicate.matches()) result.add(item);
		}
		return result;
	}

	/**
	 * Visits every element, since run() has no way to stop the walk early.
	 */
	public static <T> void forEach(Collection<T> items, ItemAction<T> action) {
		int i = 0;
		for (T item : items) {
			action.set(item, i++);
			action.run();
		}
	}

	/**
	 * Same as forEach, because IndexedAction adds nothing to ItemAction.
	 */
	public static <T> void forEachIndexed(Collection<T> items, IndexedAction<T> action) {
		forEach(items, action);
	}
}
