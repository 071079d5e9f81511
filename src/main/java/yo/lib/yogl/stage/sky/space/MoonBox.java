/*
 * Keeps the moon sprite in step with the sky model. doSkyChange only invalidates, and doValidate
 * then runs update. update hides the moon when clouds cover the sky or when the sky behind it is
 * too bright. Otherwise it sets position, scale, dark-side colour, phase, rotation, and a colour
 * transform mixing mist with a luminance-based alpha. setAtlas must be called before init so that
 * Moon can build its layers.
 */
package yo.lib.yogl.stage.sky.space;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorTransforms;
import rs.lib.color.ColorUtil;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.ObjectEvent;
import rs.lib.texture.TextureAtlas;

import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class MoonBox extends SkyPartBox {
	/**
	 * Sky luminance below 0.05 shows the moon fully, luminance at or above 0.6 hides it, and
	 * values in between fade it linearly.
	 */
	private static float FULL_VISIBLE_SKY_LUMINANCE = 0.05f;
	
	private static float INVISIBLE_SKY_LUMINANCE = 0.6f;
	
	private Moon myMoon;
	
	private float myAlpha;
	
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private Point2 myTempPoint = new Point2();

	public MoonBox(Sky sky) {
		super(sky);
		name = "moonBox";
		
		myMoon = new Moon();
		addChild(myMoon);
	}
	
	public void init() {
		myMoon.init();
	}

	@Override
	protected void doSkyChange(ObjectEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.payload;
		
		// Deltas that are neither full updates nor stage changes leave the moon untouched.
		if (!delta.all && delta.stageDelta == null) {
			return;
		}
		
		invalidate();
	}
	
	@Override
	protected void doValidate() {
		update();
	}
	
	private void update() {
		
		boolean visible = getSkyModel().isCoveredWithClouds() == false;
		if (!visible) {
			myMoon.setVisible(visible);
			return;
		}
		
		myAlpha = computeMoonAlpha();
		
		visible = myAlpha > 0;
		
		myMoon.setVisible(visible);
		if (!visible) return;
		
		getSkyModel().getMoonPoint(myTempPoint);
		
		myMoon.setX(myTempPoint.x);
		myMoon.setY(myTempPoint.y);
		
		float targetScale = getSkyModel().getMoonDiameter() / SkyModel.DEFAULT_MOON_DIAMETER;
		// Scale changes of 0.005 or less keep the current scale.
		if (Math.abs(myMoon.getScaleX() - targetScale) > 0.005) {
			myMoon.setScaleX(targetScale);
			myMoon.setScaleY(targetScale);
		}
		
		myMoon.setDarkSideColor(getSkyModel().createMoonDarkColor());
		myMoon.setPhase((float) getStageModel().getAstro().sunMoonState.moonPhase);
		
		// South of the equator (negative latitude), the whole moon is turned by π radians.
		boolean rotate = getSkyModel().momentModel.location.getInfo().getEarthPosition().getLatitude() < 0;
		// The astro angle in degrees is negated and offset by -90, then converted to radians for
		// the shadow. For example, an angle of 0 gives -90°, which is -π/2.
		float moonAngle = (float)(-getStageModel().getAstro().sunMoonState.angle - 90);
		myMoon.setRotation(rotate ? (float)Math.PI : 0);
		myMoon.setShadowRotation((float) (moonAngle * Math.PI / 180));
		
		AlphaColor mistAlphaColor = getSkyModel().getMistCover().getAlphaColorForY(myMoon.getY(), myTempAlphaColor);
		// Mist colour is combined with its alpha only when present and non-zero; otherwise 0 is
		// passed as the mist term.
		int mistColor = mistAlphaColor != null && mistAlphaColor.alpha > 0 ? ColorUtil.applyAlpha(mistAlphaColor.color, mistAlphaColor.alpha) : 0;
		float[] ct = Stage.getInstance().tempColorTransform;
		// The shared stage array is filled and applied to the body at once. Only the body receives
		// the alpha fade.
		ColorTransforms.apply(ct, 0xffffff, mistColor, myAlpha);
		
		myMoon.getBody().setColorTransform(ct);
	}
	
	private float computeMoonAlpha() {
		float screenMoonAngle = getSkyModel().getMoonScreenElevation();
		float moonY = getSkyModel().moonElevationToY(screenMoonAngle);
		int skyColor = getSkyModel().getSkyColorForY(moonY);
		float skyLum = ColorUtil.luminance(skyColor);
		
		if (skyLum < FULL_VISIBLE_SKY_LUMINANCE) {
			return 1;
		}
		
		if (skyLum >= INVISIBLE_SKY_LUMINANCE) {
			return 0;
		}
		
		// Example: a luminance of 0.325 gives r = 0.275 / 0.55 = 0.5, so the alpha is 0.5.
		float r = (skyLum - FULL_VISIBLE_SKY_LUMINANCE) / (INVISIBLE_SKY_LUMINANCE - FULL_VISIBLE_SKY_LUMINANCE);
		return 1 - r;
	}

	public Moon getMoon() {
		return myMoon;
	}

	public void setAtlas(TextureAtlas atlas) {
		myMoon.atlas = atlas;
	}
}
