/*
 * Builds two vertical pages of parts on init, places them side by side in the scrolled container,
 * and keeps each page's parts in myPageParts, so update, scheme change and disposal reach every
 * part. Layout gives each page the inspector's width, makes the container as wide as all pages
 * together and as tall as the tallest, and places the crumb bar, if present, under them. The
 * temperature part's text field is the temperature text handed to the base Inspector.
 */
package yo.lib.yogl.ui.inspector.phone;

import java.util.ArrayList;

import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.VerticalFlowLayout;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.TimeLabel;
import yo.lib.yogl.ui.inspector.Inspector;

/**
 * Phone inspector: the weather of the moment in two swipeable pages, the main one (time,
 * temperature, description, wind, feels like) and the details (humidity, dew point, visibility,
 * UV index, water, sun, day length, moon phase, update time). The creator sets the font styles
 * before init.
 */
public class PhoneInspector extends Inspector {
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	public FontStyle windFontStyle;

	private final ArrayList<ArrayList<PhoneInspectorPart>> myPageParts = new ArrayList<ArrayList<PhoneInspectorPart>>();
	private TemperaturePart myTemperaturePart;

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
		name = "phoneInspector";
	}

	@Override
	protected void doInit() {
		// Styles not set by the owner come from the stage's UI root.
		rs.lib.ui.button.RootContainer ui = stage.getUiManager().rootContainer;
		if (fontStyle == null) fontStyle = ui.getFontStyle();
		if (smallFontStyle == null) smallFontStyle = ui.getSmallFontStyle();
		// The wind text falls back to the regular style, not to a style of its own.
		if (windFontStyle == null) windFontStyle = ui.getFontStyle();
		if (temperatureFontStyle == null) temperatureFontStyle = ui.getMediumFontStyle();
		// The fallbacks are settled before any part is attached, since parts read the host's font
		// styles in doAttach.
		super.doInit();
		// Kept in a field because doGetTemperatureTxt reads its text field.
		myTemperaturePart = new TemperaturePart();
		addPage(new PhoneInspectorPart[] { new TimePart(), myTemperaturePart, new DescriptionPart(), new WindPart(), new FeelsLikePart() });
		addPage(new PhoneInspectorPart[] { new HumidityPart(), new DewPointPart(), new VisibilityPart(), new UvIndexPart(), new WaterPart(),
				new SunsetPart(), new DayLengthPart(), new MoonPhasePart(), new UpdateTimePart() });
		// Set once both pages exist; without a crumb bar the two pages are still built.
		if (myCrumbBar != null) myCrumbBar.setCount(myPages.size());
	}

	private void addPage(PhoneInspectorPart[] parts) {
		LayoutControl page = new LayoutControl(new VerticalFlowLayout());
		// Named after its position, so the first call makes page0 and the second page1.
		page.name = "page" + myPages.size();
		ArrayList<PhoneInspectorPart> list = new ArrayList<PhoneInspectorPart>();
		for (PhoneInspectorPart part : parts) {
			part.attach(this, page);
			// A TimeLabel view gets the host's regular style for its digits and the small style
			// for AM/PM.
			if (part.getView() instanceof TimeLabel) {
				TimeLabel label = (TimeLabel)part.getView();
				label.fontStyle = fontStyle;
				label.ampmFontStyle = smallFontStyle;
			}
			list.add(part);
		}
		myPageParts.add(list);
		// A page's index in myPages matches the index of its part list in myPageParts.
		myPages.add(page);
		myScrolledContainer.addChild(page);
	}

	@Override
	protected void doDispose() {
		for (ArrayList<PhoneInspectorPart> parts : myPageParts) {
			for (PhoneInspectorPart part : parts) part.detach();
		}
		// Cleared so that later update or scheme calls reach no detached part.
		myPageParts.clear();
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		float width = getWidth();
		float height = 0;
		for (int i = 0; i < myPages.size(); i++) {
			LayoutControl page = (LayoutControl)myPages.get(i);
			// Each page gets the full width before validation, so its height is measured at that
			// width.
			page.setWidth(width);
			page.validate();
			height = Math.max(height, page.getHeight());
		}
		// Pages sit side by side, e.g. two pages at width 320 make the container 640 wide and as
		// tall as the taller page.
		myScrolledContainer.setSize(width * myPages.size(), height);
		if (myCrumbBar != null) {
			// The bar sits right under the pages and adds its height, e.g. pages 200 tall and a 20
			// tall bar give 220.
			myCrumbBar.setY(height);
			// Keeps the bar in step with the page being shown.
			myCrumbBar.setSelectedIndex(getSelectedPageIndex());
			height += myCrumbBar.getHeight();
		}
		setSizeInternal(width, height, false);
	}

	public void update() {
		for (ArrayList<PhoneInspectorPart> parts : myPageParts) {
			for (PhoneInspectorPart part : parts) part.update();
		}
		invalidate();
	}

	@Override
	protected void doSchemeChange() {
		for (ArrayList<PhoneInspectorPart> parts : myPageParts) {
			for (PhoneInspectorPart part : parts) part.onSchemeChange();
		}
	}

	public TextField createSimpleTextField(String name) {
		// Uses fontStyle as it is at call time, which is still null before doInit if the owner set
		// none.
		TextField txt = new TextField(fontStyle);
		txt.name = name;
		return txt;
	}

	@Override
	protected TextField doGetTemperatureTxt() {
		// Reads the part's field directly, so myTemperaturePart must already exist from doInit.
		return myTemperaturePart.myTxt;
	}
}
