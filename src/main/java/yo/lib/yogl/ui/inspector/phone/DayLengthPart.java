/*
 * Shows the day length of the host's current moment in one text field, formatted by
 * MomentModelUtil and recolored from the host's text color and alpha after each update and on
 * scheme change.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.location.moment.MomentModelUtil;

public class DayLengthPart extends PhoneInspectorPart {
	private TextField myTxt;

	@Override
	public void doAttach () {
		// Built once; later attaches reuse it.
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[dayLength]");
	}

	@Override
	public void update () {
		String s = MomentModelUtil.formatDayLength(myHost.getMomentModel());
		myTxt.setText(s);
		updateColor();
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView () {
		return myTxt;
	}

	@Override
	public void doDetach () {
	}
}
