/*
 * Holds one selected index, starting at -1. It dispatches changeEvent with null data only when the
 * index changes.
 */
package rs.lib.ui.button;

import rs.lib.event.Signal;

public class SelectionState {

	public Signal changeEvent;
	private int selectedIndex = -1;
	
	public SelectionState() {
		changeEvent = new Signal();
	}
	
	public void setSelectedIndex(int index) {
		if (selectedIndex == index) return;
		selectedIndex = index;
		changeEvent.dispatch(null);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
}
