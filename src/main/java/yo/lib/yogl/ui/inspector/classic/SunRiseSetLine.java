/*
 * Shows a row of two icon-and-time labels for the day's sunrise and sunset. doAttach builds the
 * row once: 10 * density between the two labels and 4 * density between each icon and its text.
 * update formats both times from the host's day model, or a lower-cased "Absent" when a time is 0,
 * then recolours both labels.
 */
package yo.lib.yogl.ui.inspector.classic;

import java.util.Locale;

import rs.lib.App;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.LabelButton;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;

import yo.lib.YoSession;

public class SunRiseSetLine extends TabletInspectorLine {
	private LayoutControl myContainer;
	private LabelButton mySunriseLabel;
	private LabelButton mySunsetLabel;

	public SunRiseSetLine() {
	}

	@Override
	public void doAttach() {
		if (myContainer != null) return;
		float density = Stage.getInstance().getUiManager().qualityScale;

		float m = 10 * density;
		HorizontalFlowLayout l = new HorizontalFlowLayout();
		l.setItemSpacing(m);
		myContainer = new LayoutControl(l);

		float spacing = 4 * density;

		TextField txt = new TextField(myHost.fontStyle);
		txt.alignment = 0;
		// Fixed text width of 75 * density for each time label.
		txt.setTextWidth(75 * density);
		DisplayObject2 sunrise = YoSession.getCurrent().uiAtlas.createNamedRegion("sunrise");
		mySunriseLabel = new LabelButton(sunrise, txt);
		myContainer.addChild(mySunriseLabel);
		mySunriseLabel.setItemSpacing(spacing);
		((HorizontalFlowLayout)mySunriseLabel.getLayoutAlgorithm()).setCrossAlignment(2);

		txt = new TextField(myHost.fontStyle);
		txt.alignment = 0;
		txt.setTextWidth(75 * density);
		DisplayObject2 sunset = YoSession.getCurrent().uiAtlas.createNamedRegion("sunset");
		mySunsetLabel = new LabelButton(sunset, txt);
		myContainer.addChild(mySunsetLabel);
		mySunsetLabel.setItemSpacing(spacing);
		((HorizontalFlowLayout)mySunsetLabel.getLayoutAlgorithm()).setCrossAlignment(2);
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		long time = myHost.getMomentModel().day.getSunRiseSetTime().getSunrise();
		// A time of 0 counts as no event and is shown as the localized "Absent" lower-cased in the
		// default locale.
		String s = time != 0 ? App.getInstance().getTimeFormat().formatTime(time, false, true) : RsLocale.localize("Absent").toLowerCase(Locale.getDefault());
		mySunriseLabel.setLabelText(s);

		time = myHost.getMomentModel().day.getSunRiseSetTime().getSunset();
		s = time != 0 ? App.getInstance().getTimeFormat().formatTime(time, false, true) : RsLocale.localize("Absent").toLowerCase(Locale.getDefault());
		mySunsetLabel.setLabelText(s);
		myContainer.invalidate();
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	/**
	 * Both labels share the host text colour and alpha.
	 */
	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha= myHost.getTextAlpha();
		mySunriseLabel.setColor(color);
		mySunriseLabel.setAlpha(alpha);
		mySunsetLabel.setColor(color);
		mySunsetLabel.setAlpha(alpha);
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
