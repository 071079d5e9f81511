/*
 * Batches the revalidation of controls and holds UI-wide quality settings, a property map and the
 * FocusManager. invalidate queues a control once and schedules a DeferredTask. When that task
 * runs, validator takes the queued list, climbs from its first entry to the topmost Control
 * ancestor and validates that tree parent first, removing every entry it reaches. It repeats until
 * the list is empty or 200 passes have run.
 */
package rs.lib.ui.button;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.app.DeferredTask;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Signal;

public class UiManager {
	public RootContainer rootContainer;
	public UiTheme theme;
	public DeferredTask validateTask;
	public ArrayList<Control> pendingControls;
	private Runnable validator = new Runnable() {
		public void run () {
			if (pendingControls == null) return;
			ArrayList<Control> items = pendingControls;
			// Clearing the field first means controls invalidated during validate() go into a new
			// list and are scheduled again, not added to this batch.
			pendingControls = null;
			int il = items.size();
			if (il == 0) return;
			int safe = 200;
			int safeAlert = 180;
			boolean alerted = false;
			while (true) {
				// Each pass covers one root tree; entries under another root, or beneath a
				// non-Control container, wait for a later pass.
				Control c = items.get(0);
				c = findRoot(c);
				validateTree(items, c);
				il = items.size();
				if (il == 0) {
					// no more pending items, finish
					break;
				}
				safe--;
				// Warnings start at the 20th pass that leaves entries behind.
				if (safe <= safeAlert) {
					alerted = true;
					Logger.failWith("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - safe));
				}
				// Entries left after 200 passes are abandoned, since the field no longer holds
				// them.
				if (safe == 0) {
					Logger.failWith("RsControl.validateAllControls(), infinite loop, terminated");
					break;
				}
			}
			if (alerted) Logger.log("validateAllControls done");
		}
	};
	public Signal onInvalidated = new Signal();

	public int quality = 2;
	public float qualityScale = 1;

	private HashMap<String, Object> properties = new HashMap<String, Object>();
	private FocusManager focusManager;
	private Stage context;

	public UiManager (Stage context) {
		this.context = context;
		focusManager = new FocusManager(this);
	}

	public void dispose () {
		if (this.validateTask != null) {
			this.validateTask.dispose();
			this.validateTask = null;
		}
		this.rootContainer = null;
		if (this.pendingControls != null) {
			this.pendingControls.clear();
			this.pendingControls = null;
		}
		this.focusManager.dispose();
		this.focusManager = null;
		this.context = null;
	}

	private void validateTree (ArrayList<Control> items, Control control) {
		int i = items.indexOf(control);
		if (i != -1) {
			items.remove(i);
		}
		if (control == null) {
			Logger.logSevere("RsControl.validateControlTree(), control is null");
			return;
		}

		// Disposed controls are not validated, nor is their subtree; pending entries under them are dropped.
		if (control.isDisposed()) {
			dropTree(items, control);
			return;
		}

		// validate parent first
		long t = System.currentTimeMillis();
		control.validate();

		DisplayObject child;
		int cl = control.children.size();
		// Only Control children are descended into; Controls below other display objects are
		// reached through their own findRoot pass.
		for (i = 0; i < cl; i++) {
			child = control.children.get(i);
			if (child instanceof Control) {
				validateTree(items, (Control)child);
			}
		}
	}

	private void dropTree (ArrayList<Control> items, Control control) {
		items.remove(control);
		int cl = control.children.size();
		for (int i = 0; i < cl; i++) {
			DisplayObject child = control.children.get(i);
			if (child instanceof Control) {
				dropTree(items, (Control)child);
			}
		}
	}

	private Control findRoot (Control control) {
		DisplayObjectContainer d = control;
		Control c = control;
		while (d != null) {
			d = d.parent;
			// The climb stops at the first ancestor that is not a Control, or at the top, where
			// parent is null.
			if (!(d instanceof Control)) {
				break;
			}
			c = (Control)d;
		}
		return c;
	}

	public void invalidate (Control c) {
		if (this.validateTask == null) {
			this.validateTask = new DeferredTask(this.validator, "RsControl.validateAllControls(), thread=" + Thread.currentThread());
		}
		if (this.pendingControls == null) this.pendingControls = new ArrayList<Control>();
		if (this.pendingControls.indexOf(c) != -1) {
			// already scheduled 
			return;
		}
		this.pendingControls.add(c);
		this.validateTask.schedule();
	}

	public void setQuality (int quality) {
		this.qualityScale = ScreenInfo.getDensityScale(this.quality = quality);
	}

	public FocusManager getFocusManager () {
		return this.focusManager;
	}

	public int getInt (String name) {
		Object o = get(name);
		if (!(o instanceof Integer)) {
			return -1;
		}
		// Missing or non-Integer values also give -1, which cannot be told apart from a stored -1.
		return (int)o;
	}

	public float getFloat (String name) {
		Object o = get(name);
		if (o == null) {
			return Float.NaN;
		} else if (!(o instanceof Float)) {
			return Float.NaN;
		}
		return (float)o;
	}

	public Object get (String name) {
		return this.properties.get(name);
	}

	public void setProperties (HashMap<String, Object> value) {
		if (this.properties == value) return;
		// The map is kept by reference, so later changes the caller makes show through get.
		this.properties = value;
	}

	//--- events
	public void notifyChanged () {
		// This only fires onInvalidated; it queues no validation.
		this.onInvalidated.dispatch(null);
	}
}
