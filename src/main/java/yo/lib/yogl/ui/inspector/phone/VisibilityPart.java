/*
 * Shows the visibility of the host's current weather as text formatted by WeatherUtil. The field
 * is created once on attach and recolored from the host's text color and alpha on every update and
 * scheme change.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.weather.WeatherUtil;

public class VisibilityPart extends PhoneInspectorPart{
	
	private TextField myTxt;

	public void doAttach() {
		if(myTxt != null)return;
		
		myTxt = myHost.createSimpleTextField("[visibility]");
	}
	
	public void doDetach(){
	}

	public void update (){
		String s = WeatherUtil.formatVisibility(myHost.getMomentModel().weather);
		myTxt.setText(s);
		updateColor();
	}
	
	public void onSchemeChange(){
		updateColor();
	}
	
	private void updateColor(){
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public DisplayObject getView() {
		return myTxt;
	}

}
