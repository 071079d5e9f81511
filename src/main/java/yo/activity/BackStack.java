/*
 * Keeps an ordered stack of navigation items, newest last, that the main thread pushes to and pops
 * from. push appends an item unless it equals the current top, and it dispatches nothing. pop
 * removes the top and dispatches a ChangeEvent on changes; the event carries the item now on top,
 * or null once the stack is empty. Items compare by their type string, and LocationItem also
 * compares its location id.
 */
package yo.activity;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.LinkedList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;

public class BackStack {
	/**
	 * LinkedList whose last element is the top, so push, pop and peek all work at index size-1.
	 */
	private List<BackStackItem> items = new LinkedList<BackStackItem>();
	/**
	 * Dispatched only from pop, with a ChangeEvent naming the new top.
	 */
	public Signal changes = new Signal();

	@UiThread
	public void push(BackStackItem item) {
		CoreUtil.assertMainThread();
		int count = this.items.size();
		Logger.logFormatted("YoBackStack", "putItem: %s", item);
		int itemCount;
		if (!this.items.isEmpty()) {
			itemCount = this.items.size();
			// An item equal to the current top is ignored, so selecting the same location twice
			// leaves a single entry.
			if (this.items.get(itemCount - 1).equals(item)) {
				return;
			}
		}

		this.items.add(item);
		itemCount = this.items.size();
		Logger.logFormatted("YoBackStack", "putItem: items before %d, after %d", count, itemCount);
	}

	@UiThread
	public boolean pop() {
		CoreUtil.assertMainThread();
		Logger.logFormatted("YoBackStack", "popItem: count=%d", this.items.size());
		if (this.items.isEmpty()) {
			return false;
		} else {
			// The removed item is dropped; listeners learn only what is now on top.
			this.items.remove(this.items.size() - 1);
			BackStackItem topItem = null;
			if (!this.items.isEmpty()) {
				topItem = this.items.get(this.items.size() - 1);
			}

			// topItem stays null when this pop emptied the stack, which BackStackController treats
			// as a return to its root location.
			ChangeEvent event = new ChangeEvent(topItem);
			this.changes.dispatch(event);
			return true;
		}
	}

	public void removeBottom() {
		Logger.logTagged("YoBackStack", "removeBottomItem");
		// Precondition: the stack is not empty, since LinkedList.remove(0) throws otherwise;
		// setRootLocation checks isEmpty before calling.
		this.items.remove(0);
	}

	public void clear() {
		CoreUtil.assertMainThread();
		Logger.logTagged("YoBackStack", "clear");
		this.items.clear();
	}

	@Nullable
	public BackStackItem peek() {
		return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
	}

	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	public static class ChangeEvent extends Event {
		@Nullable
		public BackStackItem item;

		public ChangeEvent(BackStackItem item) {
			super("change");
			this.item = item;
		}
	}

	public static class LocationItem extends BackStackItem {
		@Nullable
		public String locationId;

		public LocationItem(String locationId) {
			super("location");
			// The id is asserted non-null, so equals can call locationId.equals without its own
			// null check.
			CoreUtil.assertNotNull(locationId, "locationId can't be null");
			this.locationId = locationId;
		}

		@Override
		public boolean equals(Object object) {
			// The type must match first, then the ids decide.
			if (!super.equals(object)) {
				return false;
			} else if (!(object instanceof LocationItem)) {
				return false;
			} else {
				LocationItem item = (LocationItem)object;
				return this.locationId.equals(item.locationId);
			}
		}

		@Override
		public String toString() {
			return super.toString() + String.format(", location=%s", this.locationId);
		}
	}

	public static class BackStackItem {
		public String type;

		public BackStackItem(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return this.type;
		}

		@Override
		public boolean equals(Object object) {
			if (object == null) {
				return false;
			} else if (this == object) {
				return true;
			} else {
				BackStackItem item = (BackStackItem)object;
				// Two plain items with the same type string count as equal, so push treats them as
				// duplicates.
				return this.type.equals(item.type);
			}
		}
	}
}
