/*
 * Shows the formatted temperature of the host's current weather in a text field using the host's
 * temperature font, recolored on each update and scheme change.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.weather.WeatherUtil;

public class TemperaturePart extends PhoneInspectorPart{
	
	public TextField myTxt;

	public void doAttach() {
		// This check keeps the field from being rebuilt on repeated attaches.
		if(myTxt != null) return;
		
		myTxt = new TextField(myHost.temperatureFontStyle);
	}
	
	public void doDetach(){
	}

	public void update (){
		String s = WeatherUtil.formatTemperature(myHost.getMomentModel().weather, false);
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
