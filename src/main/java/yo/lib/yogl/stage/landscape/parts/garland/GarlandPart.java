/*
 * Drives a garland effect that lives only while the part is attached, and whose lamps follow the
 * stage light. Lamp scale, glow alpha and style are kept in fields until the garland exists, then
 * copied in on attach; after that the setters write straight to it. Light updates come from stage
 * model light changes, distance changes and attach, and turn lamps on when it is dark for a human.
 */
package yo.lib.yogl.stage.landscape.parts.garland;

import rs.lib.color.ColorTransforms;

import yo.lib.yogl.effects.garland.Garland;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class GarlandPart extends LandscapePart {

	float[] lampCtv = ColorTransforms.create();
	
	private Garland myGarland;
	/**
	 * The -1 and NaN values mean unset: doAttach leaves the garland's own period, off phase and
	 * frame fraction in place.
	 */
	public int period = -1;
	public float offPhase = Float.NaN;
	public float frameFraction = Float.NaN;
	private float myInitLampScale = 1;
	private float myInitGlowAlpha = 1;
	private int myInitStyle = 1;
	
	
	public GarlandPart(String id){
		super(id);
		myDistance = 1000;
	}
	
	@Override
	protected void doAttach() {
		
		// Without a display object no garland is built, and every later call sees a null garland
		// and does nothing.
		if (myDob == null) return;
		
		myGarland = new Garland(getContentContainer(), getLandscape().getStageModel().ticker);
		
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.setPlay(isPlay());
		
		myGarland.lampScale = myInitLampScale;
		myGarland.glowAlpha = myInitGlowAlpha;
		myGarland.setStyle(myInitStyle);
		if (period != -1) myGarland.period = period;
		if (!Float.isNaN(offPhase)) myGarland.offPhase = offPhase;
		if (!Float.isNaN(frameFraction)) myGarland.frameFraction = frameFraction;
		
		updateLight();
	}

	@Override
	protected void doDetach() {
		if (myGarland == null) return;
		myGarland.dispose();
		myGarland = null;
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (myGarland == null) return;
		myGarland.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}
	
	private void updateLight() {
		if (myGarland == null) return;
		// The lamp colour transform is looked up for the part's distance, 1000 unless set, under
		// the light channel.
		stageModel.findColorTransform(lampCtv, myDistance, "light");
		boolean isLightOn = stageModel.light.isDarkForHuman();
		myGarland.updateLight(lampCtv, isLightOn);		
	}
	
	public void setLampScale(float value) {
		if (myGarland != null) {
			myGarland.lampScale = value;
		} else {
			myInitLampScale = value;
		}
	}
	
	public void setGlowAlpha(float value) {
		if (myGarland != null) {
			myGarland.glowAlpha = value;
		} else {
			myInitGlowAlpha = value;
		}
	}
	
	@Override
	public void setDistance(float distance) {
		// Distance feeds the colour lookup, so the light is refreshed right after it changes.
		super.setDistance(distance);
		updateLight();
	}
	
	public void setStyle(int style) {
		if (myGarland != null) {
			myGarland.setStyle(style);
		} else {
			myInitStyle = style;
		}
	}
	
	public Garland getGarland() {
		return myGarland;
	}
	
}
