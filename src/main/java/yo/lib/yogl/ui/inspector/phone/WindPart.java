/*
 * Fills a WindView with the host's current wind. It shows either the speed with an optional gust
 * range, units, a direction word and a rotated arrow, or a single calm or variable word. When the
 * weather is missing or the wind carries an error, all three text fields are hidden. update ends
 * by showing or hiding the arrow, reapplying colors and invalidating the view.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;
import rs.lib.unit.Units;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;

public class WindPart extends PhoneInspectorPart{
	
	public WindView myView;

	public void doAttach() {
		if(myView != null) return;
		
		myView = new WindView(myHost);
	}
	
	public void doDetach(){
	}

	public void onSchemeChange(){
		updateColor();
	}
	
	public void update (){
		MomentWeather mw = myHost.getMomentModel().weather;
		Wind w = mw.wind;
		float speed = w.speed.getValue();
		String error = w.error;
		boolean showWind = error == null && mw.have;
		boolean arrowVisible = false;
		if(showWind){
			myView.stateTxt.setVisible(true);
			if(w.speed.calm){
				myView.speedTxt.setVisible(false);
				myView.unitsTxt.setVisible(false);
				myView.stateTxt.setText(RsLocale.localize("Calm"));
			}
			else {
				String speedString = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
				float gusts = w.gustsSpeed.getValue();
				
				boolean gustsProvided = !Float.isNaN(gusts);
				if(gustsProvided){
					// Gusts are appended only when they differ from the speed by more than 0.01
					// and format to different text. E.g. if the two format as 5 and 8, the speed
					// text becomes 5-8.
					if(Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01){
						String gustsString = UnitManager.getInstance().formatValue("wind_speed", Math.abs(gusts), false);
						if(gustsString != speedString && (gustsString == null || !gustsString.equals(speedString))) speedString = speedString + "-" + gustsString;
					}
					
				}
				
				String uiWindUnitCode = UnitManager.getInstance().getUnitSystem().getUnit("wind_speed");
				
				// A variable direction hides speed and units and shows only the word, and
				// arrowVisible stays false so the arrow is hidden too.
				if(w.direction.variable){
					myView.speedTxt.setVisible(false);
					myView.unitsTxt.setVisible(false);
					myView.stateTxt.setText(RsLocale.localize("Variable"));
				}
				else {
					arrowVisible = true;
					float windDirectionAngle = w.direction.getValue();
					
					// Degrees are converted to radians for the arrow, e.g. 90 becomes about 1.571.
					double radianAngle = windDirectionAngle * Math.PI / 180;
					myView.arrow.setDirection((float) radianAngle);
					myView.unitsTxt.setText(Units.getPostfix(uiWindUnitCode));
					myView.unitsTxt.setVisible(true);
					
					myView.stateTxt.setText(WeatherUtil.formatWindDirection(windDirectionAngle, true, false));
					myView.speedTxt.setText(speedString);
					myView.speedTxt.setVisible(true);
				}
				
			}

		}
		else {
			myView.speedTxt.setVisible(false);
			myView.stateTxt.setVisible(false);
			myView.unitsTxt.setVisible(false);
		}
		
		myView.arrow.setVisible(arrowVisible);
		updateColor();
		
		myView.invalidate();
	}
	
	private void updateColor(){
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		
		// The arrow image is tinted white whatever the scheme; only its alpha follows the host.
		myView.arrow.getImage().setColor(0xFFFFFF);
		myView.arrow.getImage().setAlpha(alpha);
		
		myView.speedTxt.setColor(color);
		myView.speedTxt.setAlpha(alpha);
		myView.stateTxt.setColor(color);
		myView.stateTxt.setAlpha(alpha);
		myView.unitsTxt.setColor(color);
		myView.unitsTxt.setAlpha(alpha);
	}

	public DisplayObject getView() {
		return myView;
	}

}
