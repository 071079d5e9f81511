/*
 * Shows the localized water label followed by the swimming temperature from the host's weather,
 * and hides the field when no value is available.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class WaterPart extends PhoneInspectorPart{
	
	private TextField myTxt;
	public void doAttach() {
		if(myTxt != null)return;
		
		myTxt = myHost.createSimpleTextField("[water]");
	}
	
	public void doDetach(){
	}

	public void update (){
		MomentWeather mw = myHost.getMomentModel().weather;
		YoNumber value = mw.water.swimmingTemperature;
		boolean show = mw.have && mw.water.swimmingTemperature.isProvided();
		
		// Text is set only when shown, so a hidden field keeps its last text. Feels-like and wind
		// chill are both passed as false when formatting.
		if(show){
			boolean useFeelsLike = false;
			boolean useWindChill = false;
			String s = RsLocale.localize("Water") + " " + WeatherUtil.formatTemperature(mw, value, useFeelsLike, useWindChill);
			myTxt.setText(s);
		}
		
		myTxt.setVisible(show);
		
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
