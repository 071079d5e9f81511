/*
 * Ties a BackStack to location selection. selectLocation pushes a LocationItem for each non-home
 * location the user moves to, and popBack pops it. The pop listener then switches the
 * LocationManager to the location now on top, or to the root location once the stack is empty.
 * rootLocationId starts as home and is replaced by setRootLocation, which also drops the oldest
 * entry when the top already shows the new root. An app reset clears the stack through
 * clearListener. Both listeners are registered in the constructor and are removed by unregister.
 */
package yo.activity;

import yo.app.App;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;

public class BackStackController {
	private final EventListener clearListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			BackStackController.this.backStack.clear();
		}
	};
	private EventListener popListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			BackStack.ChangeEvent change = (BackStack.ChangeEvent)event;
			// Only a location item on top or an empty stack changes the location; other item types
			// are ignored.
			if (change.item instanceof BackStack.LocationItem || change.item == null) {
				// Default target is the root, used when the stack is empty or the top item has no
				// id.
				String locationId = BackStackController.this.rootLocationId;
				if (change.item != null) {
					BackStack.LocationItem locationItem = (BackStack.LocationItem)change.item;
					if (locationItem.locationId != null) {
						locationId = locationItem.locationId;
					}
				}

				Logger.logTagged("YoBackStackController", "onBackStackPop: switching location to " + locationId);
				LocationManager lm = Host.getInstance().getModel().getLocationManager();
				lm.selectLocation(locationId, true);
				lm.apply();
				final App app = BackStackController.this.app;
				// Resolving the current location is queued on the GL thread, after the selection
				// has been applied here on the main thread.
				app.glThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (BackStackController.this.lifecycle.isReady()) {
							return;
						}

						app.resolveCurrentLocation(true);
					}
				});
			}
		}
	};
	private BackStack backStack;
	private String rootLocationId;
	private final ActivityFragment lifecycle;
	private final App app;

	public BackStackController(App app, ActivityFragment lifecycle) {
		this.backStack = new BackStack();
		this.rootLocationId = Location.ID_HOME;
		this.lifecycle = lifecycle;
		this.app = app;
		this.backStack.changes.addListener(this.popListener);
		app.resetSignal.addListener(this.clearListener);
	}

	public void unregister() {
		this.backStack.changes.removeListener(this.popListener);
		if (this.app != null) {
			this.app.resetSignal.removeListener(this.clearListener);
		}

	}

	public boolean popBack() {
		CoreUtil.assertMainThread();
		return this.backStack.pop();
	}

	public void selectLocation(String id, boolean switching) {
		Logger.logTagged("YoBackStackController", "onLocationSelect: " + id);
		CoreUtil.assertMainThread();
		CoreUtil.assertNotNull(id, "locationId can't be null");
		// Home is never pushed; it is reached as the root when popping empties the stack.
		CoreUtil.assertTrue(!Location.ID_HOME.equals(id), "Home not allowed here");
		BackStack.BackStackItem top = this.backStack.peek();
		// When switching onto an empty stack nothing is pushed, so popping returns straight to the
		// root.
		if (switching && top == null) {
			Logger.logTagged("YoBackStackController", "onLocationSelect: skipping");
			return;
		}

		BackStack.BackStackItem item = new BackStack.LocationItem(id);
		// LocationItem.equals(null) is false, so an empty stack with switching false falls through
		// to push.
		if (item.equals(top)) {
			Logger.logTagged("YoBackStackController", "onLocationSelect: skipping");
			return;
		}

		this.backStack.push(item);
	}

	public void setRootLocation(String id) {
		Logger.logTagged("YoBackStackController", "changeRootLocation: " + id);
		CoreUtil.assertMainThread();
		CoreUtil.assertNotNull(id, "location id can not be null");
		this.rootLocationId = id;
		// The bottom item is dropped only when the top item is the new root location.
		if (!this.backStack.isEmpty()) {
			BackStack.BackStackItem top = this.backStack.peek();
			if (top instanceof BackStack.LocationItem) {
				BackStack.LocationItem item = (BackStack.LocationItem)top;
				// Example: with stack [A, B] and B as the new root, the bottom A is removed,
				// leaving [B]; one pop then empties the stack and lands on root B.
				if (id.equals(item.locationId)) {
					this.backStack.removeBottom();
				}

			}
		}
	}
}
