/*
 * Shows when the host's weather was last updated, as text formatted by WeatherUtil, and recolors
 * it with the host's text color and alpha.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;
import rs.lib.util.DelayTimer;

import yo.lib.model.weather.WeatherUtil;

public class UpdateTimePart extends PhoneInspectorPart {
	
	private TextField myTxt;
	private DelayTimer myUpdateTimer = new DelayTimer(1000);
	
	public void doAttach() {
		if(myTxt != null) return;
		
		myTxt = myHost.createSimpleTextField("[updateTime]");
	}
	
	public void doDetach(){
		// Detaching stops the one-second delay timer; update stops it too before setting the text.
		myUpdateTimer.stop();
	}

	public void update (){
		myUpdateTimer.stop();
		String s = WeatherUtil.formatUpdateTime(myHost.getMomentModel().weather);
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
