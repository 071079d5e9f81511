/*
 * Shows a TimeLabel built once from the host's moment on first attach; update is empty, so this
 * part pushes no refreshes itself.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;

import yo.lib.yogl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {
	
	private TimeLabel myLabel;

	@Override
	public void update() {
	}

	@Override
	public void doAttach() {
		if(myLabel != null)return;
		
		myLabel = new TimeLabel(myHost.getMomentModel().moment);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

}
