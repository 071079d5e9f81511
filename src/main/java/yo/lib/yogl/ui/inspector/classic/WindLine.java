/*
 * Builds and refreshes a wind row: a speed text, a direction arrow and a direction text in one
 * horizontal flow. doAttach creates the controls once. update reads the host's moment weather to
 * choose visibility, texts and arrow angle, then calls updateColor, which also runs on scheme
 * change. update uses the controls without null checks, so doAttach must run first.
 */
package yo.lib.yogl.ui.inspector.classic;

import java.util.Locale;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;
import rs.lib.unit.UnitManager;
import rs.lib.unit.Units;

import yo.lib.YoSession;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.yogl.ui.ArrowControl;
import yo.lib.yogl.ui.weather.WeatherUi;

public class WindLine extends TabletInspectorLine {
	private ArrowControl myArrow;
	private TextField myTxt;
	private TextField myStateTxt;
	private LayoutControl myContainer;

	@Override
	public void doAttach() {
		// Controls are built only once; a later attach keeps the existing container and its
		// children.
		if (myContainer != null) return;
		
		float density = Stage.getInstance().getDisplayMetrics().density;
		HorizontalFlowLayout flow = new HorizontalFlowLayout();
		flow.setItemSpacing(7.5f * density);
		flow.setCrossAlignment(2);
		myContainer = new LayoutControl(flow);
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myContainer.addChild(myTxt);
		DisplayObject2 arrowTexture = YoSession.getCurrent().uiAtlas.createNamedRegion("arrow1");
		arrowTexture.filtering = 1;
		myArrow = new ArrowControl(arrowTexture);
		// The initial angle is one twelfth of a turn (about 0.52 radians, 30 degrees) until update
		// sets the wind direction.
		myArrow.setDirection((float)(Math.PI*2/12));
		myContainer.addChild(myArrow);
		
		
		myStateTxt = new TextField(myHost.fontStyle);
		myStateTxt.alignment = 0;
		myContainer.addChild(myStateTxt);
		
		
		
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	@Override
	public void update () {
		WeatherUi weatherUi = YoSession.getCurrent().weatherUi;
		String name = RsLocale.localize("Wind");
		MomentWeather w = myHost.getMomentModel().weather;
		Wind air = w.wind;
		float speed = air.speed.getValue();
		// Without weather data the whole row is hidden. With an error the arrow is hidden, and the
		// row either shows the error text or is hidden too when the weather UI skips that error.
		boolean isVisible = w.have;
		String stateText = "";
		String errorId = null;
		boolean isArrowVisible = isVisible;
		if (isVisible) {
			errorId = air.error;
			if (errorId != null) {
				if (weatherUi.skip(errorId)) {
					isVisible = false;
				}
				else stateText = weatherUi.formatErrorText(name, errorId);
				isArrowVisible = false;
			}

		}
		myContainer.setVisible(isVisible);
		if (!isVisible) return;

		myStateTxt.setVisible(false);
		if (errorId == null) {
			if (air.speed.calm) {
				stateText = name + ":  " + RsLocale.localize("Calm");
				isArrowVisible = false;
			}
			else {
			
				String variableText;
				stateText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
	
				variableText = stateText;
				float g = air.gustsSpeed.getValue();
				// Gusts are appended as a range only when known and when they differ from the
				// speed by more than 0.01, so speed 5 with gusts 9 gives both formatted values
				// joined by a dash.
				if (!Float.isNaN(g) && Math.abs(Math.abs(speed) - Math.abs(g)) > 0.01) {
					variableText += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(g), false);
				}
	
				String unit = UnitManager.getInstance().getUnitSystem().getUnit("wind_speed");
				stateText = name + "  " + variableText + " " + Units.getPostfix(unit);

				myStateTxt.setVisible(false);
				// A variable direction appends a lowercase word in place of the arrow and leaves
				// the direction text hidden.
				if (air.direction.variable) {
					stateText += " " + RsLocale.localize("Variable").toLowerCase(Locale.getDefault());
					isArrowVisible = false;
				}
				else {
					myStateTxt.setVisible(true);
					// speed is reused here to hold the direction in degrees; 90 becomes PI/2
					// radians for the arrow.
					speed = air.direction.getValue();
					if (isArrowVisible) {
						// degrees to radians
						myArrow.setDirection((float) ((speed * Math.PI) / 180));
					}
	
					// Here the text keeps only the value and unit, without the localized name.
					stateText = variableText + " " + Units.getPostfix(unit);
					myStateTxt.setText(WeatherUtil.formatWindDirection(speed, true, false));
				}
			}
		}
		myTxt.setText(stateText);
		myContainer.invalidate();
		myArrow.setVisible(isArrowVisible);
		updateColor();
	}
	
	private void updateColor() {
		int color = myHost.getTextColor();
		float a = myHost.getTextAlpha();
		myArrow.getImage().setColor(0xffffff);
		myArrow.getImage().setAlpha(a);
		myTxt.setColor(color);
		myTxt.setAlpha(a);
		myStateTxt.setColor(color);
		myStateTxt.setAlpha(a);
	}

	@Override
	public DisplayObject getView () {
		return myContainer;
	}

	@Override
	public void doDetach () {
	}
}
