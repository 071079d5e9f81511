/*
 * Shows a localized UV index line for the host's weather, and hides the field when there is no
 * weather or no UV value.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;

import yo.lib.model.weather.model.MomentWeather;

public class UvIndexPart extends PhoneInspectorPart {
	private TextField myTxt;

	public void doAttach() {
		if(myTxt != null) return;
		
		myTxt = myHost.createSimpleTextField("[uvIndex]");
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		MomentWeather mw = myHost.getMomentModel().weather;
		// Both the weather's have flag and a provided index are needed; e.g. with have true and
		// index 5, the text is the localized label, a space, then 5.
		boolean valueShown = mw.have && mw.ultraVioletIndex.isProvided();
		myTxt.setVisible(valueShown);
		if(valueShown){
			int value = mw.ultraVioletIndex.value;
			String s = RsLocale.localize("UV index") + " " + value;
			myTxt.setText(s);
		}
		updateColor();
	}
	
	public void onSchemeChange(){
		updateColor();
	}
	
	private void updateColor(){
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

}
