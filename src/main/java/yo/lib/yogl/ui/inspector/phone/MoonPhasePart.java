/*
 * Shows the moon phase as a percentage followed by an arrow whose tilt tells whether the moon is
 * growing or shrinking. doAttach builds the horizontal flow once. update sets the text and arrow
 * angle from the host's moment model and recolors the whole container.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;

import yo.lib.YoSession;
import yo.lib.yogl.ui.ArrowControl;

public class MoonPhasePart extends PhoneInspectorPart {
	/**
	 * Arrow angles are in degrees and are converted to radians in update, so -155 gives about
	 * -2.71 radians.
	 */
	public static float ANGLE_GROWING = -155f;
	public static float ANGLE_SHRINKING = -25f;
	private LayoutControl myContainer;
	private TextField myTxt;
	private ArrowControl myArrow;

	@Override
	public void doAttach() {
		if (myContainer != null) return;
		
		HorizontalFlowLayout flow = new HorizontalFlowLayout();
		flow.setCrossAlignment(2);
		myContainer = new LayoutControl(flow);
		myContainer.name = "moonPhase";
		myTxt = myHost.createSimpleTextField("[moonPhase]");
		myContainer.addChild(myTxt);
		DisplayObject2 arrowTexture = YoSession.getCurrent().uiAtlas.createNamedRegion("arrow1");
		arrowTexture.filtering = 1;
		myArrow = new ArrowControl(arrowTexture);
		myContainer.addChild(myArrow);
	}

	@Override
	public void update() {
		String name = RsLocale.localize("Moon Phase");
		// The phase fraction is scaled to a whole percent, so 0.456 shows as 46%.
		long p = Math.round(myHost.getMomentModel().astro.sunMoonState.moonPhase * 100.0);
		String value = String.valueOf(p) + "%";
		String s = name + " " + value;
		myTxt.setText(s);
		// degrees to radians
		myArrow.setDirection((float)((myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING) * Math.PI / 180));
		myContainer.invalidate();
		
		updateColor();
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	private void updateColor() {
		// Color and alpha are set once on the container rather than on the text and arrow
		// separately.
		myContainer.setColor(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView () {
		return myContainer;
	}

	@Override
	public void doDetach () {
	}

}
