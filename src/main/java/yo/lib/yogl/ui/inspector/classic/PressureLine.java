/*
 * Shows the barometric pressure with a trend arrow. update hides the whole row when there is no
 * weather or when the weather UI says to skip the pressure error. It shows formatted error text
 * for other errors. With a valid value it formats the pressure and, unless the trend is NaN, turns
 * the arrow by findArrowAngle and tints it when the trend is large. update stores the arrow colour
 * and alpha in fields and updateColor applies them, so a scheme change keeps the trend tint
 * without recomputing it.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;

import yo.lib.YoSession;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;
import yo.lib.yogl.ui.ArrowControl;
import yo.lib.yogl.ui.weather.WeatherUi;

public class PressureLine extends TabletInspectorLine {
	private LayoutControl myContainer;
	private TextField myTxt;
	/**
	 * Trend thresholds, about 0.233 and 0.667; findArrowAngle and findArrowColor compare the
	 * absolute trend against them.
	 */
	private static float RISING = 3.5f/15;
	private static float RISING_RAPIDLY = 10f / 15;

	private static float ANGLE_RISING = 25;
	private static float ANGLE_RISING_RAPIDLY = 70;
	private ArrowControl myArrow;
	/**
	 * Set by update and read by updateColor; onSchemeChange reapplies them as they stand.
	 */
	private int myArrowColor = 0x00ffffff;
	private float myArrowAlpha = 1;

	public PressureLine() {
	}

	@Override
	public void doAttach() {
		if (myContainer != null) return;
		float density = Stage.getInstance().getUiManager().qualityScale;

		float m =7.5f * density;

		HorizontalFlowLayout l = new HorizontalFlowLayout();
		l.setItemSpacing(m);
		myContainer = new LayoutControl(l);
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myTxt.setTextWidth(200 * density);
		myContainer.addChild(myTxt);

		DisplayObject2 arrowTexture = YoSession.getCurrent().uiAtlas.createNamedRegion("arrow1");
		arrowTexture.filtering = 1;
		myArrow = new ArrowControl(arrowTexture);
		// Initial 30° direction, used until update sets an angle from the trend.
		myArrow.setDirection((float) (0.5235988 /* PI/6, 30 */));

		myContainer.addChild(myArrow);

	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		WeatherUi weatherUi = YoSession.getCurrent().weatherUi;
		MomentWeather mw = myHost.getMomentModel().weather;
		Pressure pressure = mw.pressure;
		String label = RsLocale.localize("Pressure");
		String error = null;
		String s = "";

		boolean visible = mw.have;
		boolean showArrow;
		// Reset to the host text colour on every update so a red tint from an earlier, steeper
		// trend does not carry over.
		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();
			
		if(mw.have){
			showArrow = true;
			error = pressure.error;
			
			if(error != null){
				if(weatherUi.skip(error)){
					visible = false;
				} else s = weatherUi.formatErrorText(label, error);
				showArrow = false;
			}

		} else {
			error = null;
			showArrow = false;
		}
		myContainer.setVisible(visible);
		// A hidden row returns before any text or arrow work.
		if(!visible)return;
		int arrowColor = 0;
		if(error == null){
			
			s = label + " " + WeatherUtil.formatPressureValue(mw);
			// Full arrow alpha for a valid value, lowered to 0.7 below when tinted; updateColor
			// multiplies either by the host text alpha.
			myArrowAlpha = 1;

			float trend = pressure.trend;
			if (Float.isNaN(trend)) {
				showArrow = false;
			} else {
				arrowColor = findArrowColor(trend);
				if(arrowColor != -1){
					myArrowColor = arrowColor;
					myArrowAlpha = 0.7f;
				} 

				float phi = findArrowAngle(trend);
				myArrow.setDirection((float) Math.toRadians(phi));
			}

		}
		myTxt.setText(s);
		myContainer.invalidate();
		myArrow.setVisible(showArrow);
		updateColor();
	}

	/**
	 * Returns -1 for "no tint". Only the magnitude is checked, so a rapid fall and a rapid rise
	 * both give the red colour.
	 */
	private int findArrowColor(float trend){
		if (Math.abs(trend) > RISING_RAPIDLY) {
			return 0x00fc5052;
		}
		return -1;
	}
	
	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
		myArrow.getImage().setColor(myArrowColor);
		myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());

	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

	/**
	 * Maps a trend to degrees: pick 70, 25 or 0 by magnitude, negate for a positive trend, then
	 * subtract 90. For example, 0.5 gives 25 → -25 → -115; -0.8 gives 70 → -20; 0.1 gives 0 → -90.
	 * NaN is logged and returned unchanged.
	 */
	public static float findArrowAngle (float trend)  {
		if(Float.isNaN(trend)){
			Logger.logSevere("PressureArrow, trend is Float.NaN, trend=" + trend);
			return Float.NaN;
		}
		float a = Math.abs(trend);
		float phi;
		if (a > RISING_RAPIDLY) {
			phi = ANGLE_RISING_RAPIDLY;
		} else if (a > RISING) {
			phi = ANGLE_RISING;
		} else phi = 0;
		if (trend > 0) {
			phi = -phi;
		}
		phi -= 90;
		return phi;

	}
}
