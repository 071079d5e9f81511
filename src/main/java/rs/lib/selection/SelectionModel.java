/*
 * A single process-wide holder: getInstance() creates the instance on first call under the class
 * lock, and setSelectedId() stores the id before dispatching onChange, so listeners read the new
 * value.
 */
package rs.lib.selection;

import rs.lib.event.Signal;

/**
 * The id of the item selected in the app; setting it, even to the same id, tells the listeners.
 */
public class SelectionModel {
	private static SelectionModel ourInstance;
	private String mySelectedId;
	public final Signal onChange = new Signal();

	public static synchronized SelectionModel getInstance() {
		if (ourInstance == null) ourInstance = new SelectionModel();
		return ourInstance;
	}

	public String getSelectedId() {
		return mySelectedId;
	}

	public void setSelectedId(String id) {
		mySelectedId = id;
		onChange.dispatch(null);
	}
}
