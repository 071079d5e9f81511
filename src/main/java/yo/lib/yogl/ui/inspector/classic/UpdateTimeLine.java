/*
 * Shows the weather update time as a single small-font text field. doAttach creates the field
 * once, 275 * density wide. update stops the one-second DelayTimer, rewrites the text from
 * WeatherUtil.formatUpdateTime and recolours. doDetach also stops the timer.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.text.cache.TextField;
import rs.lib.util.DelayTimer;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class UpdateTimeLine extends TabletInspectorLine {
	private TextField myTxt;
	/**
	 * Delay of 1000; stopped at the start of each update and on detach.
	 */
	private DelayTimer myUpdateTimer = new DelayTimer(1000);

	public UpdateTimeLine() {
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;

		float density = Stage.getInstance().getUiManager().qualityScale;

		myTxt = new TextField(myHost.smallFontStyle);
		myTxt.setTextWidth(275 * density);
		myTxt.alignment = 0;
	}

	@Override
	public void doDetach() {
		myUpdateTimer.stop();
	}

	@Override
	public void update() {
		myUpdateTimer.stop();
		MomentWeather mw = myHost.getMomentModel().weather;
		String s = WeatherUtil.formatUpdateTime(mw);
		myTxt.setText(s);
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

}
