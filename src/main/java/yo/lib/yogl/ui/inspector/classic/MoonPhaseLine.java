/*
 * Builds an inspector row that shows the localized "Moon Phase" label with a percentage and an
 * arrow whose direction says whether the moon is growing or shrinking. doAttach builds the
 * container, text and arrow once. update reads the host's moment model, rewrites the text, turns
 * the arrow and recolours. onSchemeChange only recolours.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;

import yo.lib.YoSession;
import yo.lib.yogl.ui.ArrowControl;

public class MoonPhaseLine extends TabletInspectorLine {
	private LayoutControl myContainer;
	private TextField myTxt;
	private ArrowControl myArrow;
	/**
	 * Arrow angles in degrees; update picks one by day.isMoonGrowing() and converts it to radians.
	 */
	public static float ANGLE_GROWING = -155;
	public static float ANGLE_SHRINKING = -25;

	public MoonPhaseLine() {
	}

	@Override
	public void doAttach() {
		// doAttach runs on every attach, so this guard keeps the first-built view and reuses it
		// across detach/attach cycles.
		if (myContainer != null) return;
		HorizontalFlowLayout l = new HorizontalFlowLayout();
		l.setCrossAlignment(2);
		myContainer = new LayoutControl(l);
		myContainer.name = "moonPhase";
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myContainer.addChild(myTxt);

		DisplayObject2 arrowTexture = YoSession.getCurrent().uiAtlas.createNamedRegion("arrow1");
		arrowTexture.filtering = 1;
		myArrow = new ArrowControl(arrowTexture);
		myContainer.addChild(myArrow);
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		double phase = myHost.getMomentModel().astro.sunMoonState.moonPhase;
		String s = RsLocale.localize("Moon Phase");
		// The phase fraction is scaled and rounded to a whole percent, e.g. 0.376 gives
		// round(37.6) = 38, so the text becomes "Moon Phase 38%".
		s += " " + Math.round(phase * 100) + "%";
		myTxt.setText(s);
		ArrowControl arrow = myArrow;
		double a = myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING;
		// Degrees to radians, e.g. -155 gives about -2.705.
		float phi = (float)(a * Math.PI / 180);
		arrow.setDirection(phi);
		myContainer.invalidate();
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myContainer.setColor(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
