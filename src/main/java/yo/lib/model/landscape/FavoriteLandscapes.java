/*
 * Keeps an ordered list of favorite landscape ids without duplicates, plus an optional default id,
 * and reports edits through a batched change signal. add, remove and clear only mark a pending
 * delta as a whole-list change. Nothing is sent until apply() dispatches that delta once and
 * resets it, so several edits yield one event.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;

public class FavoriteLandscapes {

	public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
	private ArrayList<String> myIds = new ArrayList<>();
	private FavoriteLandscapesDelta myDelta;
	private String myDefaultId;
	public Signal onChange = new Signal();


	public ArrayList<String> getIds () {
		// This is the internal list itself, so edits made through it do not mark a delta.
		return myIds;
	}
	public void clear () {
		// A new list is assigned rather than emptying the old one, so a list obtained earlier from
		// getIds keeps its ids.
		myIds = new ArrayList<String> ();
		invalidate();
	}

	public void add(String id) {
		int i = myIds.indexOf(id);
		// A duplicate id is logged and ignored, which keeps the list free of repeats.
		if (i != -1) {
			Logger.logSevere("FavoriteLandscapes.add(), landscape instanceof already added, id=" + id + ", add skipped");
			return;
		}
		myIds.add(id);
		invalidate();
	}

	public void remove(String id) {
		int i = myIds.indexOf(id);
		if (i == -1) {
			Logger.logSevere("FavoriteLandscapes.remove(), landscape missing, id=" + id + ", remove skipped");
			return;
		}
		myIds.remove(i);
		invalidate();
	}
	public String getDefaultId() {
		return myDefaultId;
	}
	public String resolveDefaultId() {
		// Falls back to the built-in village id when no default is set.
		return myDefaultId == null ? DEFAULT_LANDSCAPE_ID : myDefaultId;
	}
	
	public void apply() {
		if (myDelta == null) return;
		ObjectEvent e = new ObjectEvent("change", myDelta);
		// The delta is cleared before dispatch, so a listener that calls requestDelta starts a new
		// batch instead of editing the one being delivered.
		myDelta = null;
		onChange.dispatch(e);
	}
	
	public FavoriteLandscapesDelta requestDelta() {
		if (myDelta == null) myDelta = new FavoriteLandscapesDelta();
		return myDelta;
	}
	
	public void invalidate() {
		requestDelta().all = true;
	}
	
	public boolean have(String id) {
		return myIds.indexOf(id) != -1;
	}
	
}
