/*
 * Tints a shadow layer with the stage colour transform for its distance and fades it with the
 * ambient light. It refreshes on attach and on light changes, and it ignores input.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.color.ColorUtil;
import rs.lib.color.Hsl;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.MathUtil;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class ShadowPart extends LandscapePart {
	/**
	 * Reused on every update, so no Hsl is allocated per light change.
	 */
	private Hsl myTempHsl = new Hsl();

	public ShadowPart(String name, float distance) {
		super(name);
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		update();
		
		DisplayObjectContainer dob = (DisplayObjectContainer)getDob();
		dob.setInteractive(false);
	}

	@Override
	protected void doDetach() {

	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if(d.all || d.light) {
			update();
		}
	}
	
	private void update() {
		YoStageModel sm = stageModel;
		float[] cache = getDob().requestColorTransform();
		sm.findColorTransform(cache, myDistance);
		getDob().applyColorTransform();
		
		
		// alpha of the shadow follows the lightness of the ambient light
		ColorUtil.toHsl(sm.light.getAmbientLightColor(), myTempHsl);
		float hsl_l = myTempHsl.getLightness();
		// Lightness is mapped from the range 0.7 to 0.4 onto 1 to 0 and then multiplied by 0.72,
		// so a mapped 1 gives alpha 0.72 and a mapped 0.5 gives 0.36.
		float d = MathUtil.map(hsl_l, 0.7f, 0.4f, 1, 0) * 0.72f;
		getDob().setAlpha(d);		
	}

}
