/*
 * A separator between day tiles that always uses its default skin and hides itself while selected,
 * re-showing when deselected.
 */
package yo.lib.yogl.ui.forecastPanel;

import rs.lib.display.DisplayObject;
import rs.lib.ui.button.ContentControl;

public class DayTileSeparator extends ContentControl {
	public DisplayObject selectedSkin;
	private boolean myIsSelected = false;

	public DayTileSeparator() {
		super(null);
	}

	@Override
	protected void doInit() {
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		return myDefaultSkin;
	}
			
	public void setSelected (boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		setVisible(!value);
		invalidateAll();
	}
}
