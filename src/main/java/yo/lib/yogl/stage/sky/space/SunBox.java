/*
 * Keeps the Sun sprite aligned with the sky model. Full, stage or size deltas invalidate the box,
 * and validation runs update. update hides the sun when the model reports it invisible. Otherwise
 * it places the sun, rescales it to the model diameter, scales the crown from the sun's elevation,
 * and tints body and crown with the sun colour blended over mist. init also invalidates, so the
 * first update does not wait for a sky event.
 */
package yo.lib.yogl.stage.sky.space;

import rs.lib.Logger;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorTransforms;
import rs.lib.color.ColorUtil;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.ObjectEvent;
import rs.lib.texture.TextureAtlas;

import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;
import yo.lib.yogl.stage.sky.model.SunCrownAlphaInterpolator;

public class SunBox extends SkyPartBox {
	
	private Sun mySun;
	
	private AlphaColor myTempAlphaColor = new AlphaColor();
	
	private Point2 myTempPoint = new Point2();
	
	public SunBox(Sky sky) {
		super(sky);
		name = "SunBox";
		
		mySun = new Sun();
		addChild(mySun);
	}
	
	public void init() {
		mySun.init();
		invalidate();
	}

	@Override
	protected void doSkyChange(ObjectEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.payload;
		
		// Size changes trigger revalidation here as well as full and stage deltas.
		if (!delta.all && delta.stageDelta == null && !delta.size) {
			return;
		}
		
		invalidate();
	}
	
	@Override
	protected void doValidate() {
		update();
	}
	
	private void update() {

		SkyModel sm = getSkyModel();
		
		boolean visible = sm.isSunVisible();
		mySun.setVisible(visible);
		if (!visible) return;
		
		Point2 p = sm.getSunPoint(myTempPoint);
		// Fall back to a fixed position when the sun point is missing
		if (p == null) {
			Logger.analyticsAssertLabeled(
					"SunBox, skyModel.sunPoint not found", 
					"skyModel.width=" + sm.getWidth() + ", sunp=" + sm.momentModel.astro.sunMoonState.sunPoint);
			// After reporting an analytics assertion, the temp point is reused at (100, 10) so the
			// sun is still placed somewhere.
			p = myTempPoint;
			p.x = 100;
			p.y = 10;
		}
		
		mySun.setX(p.x);
		mySun.setY(p.y);
		
		float targetScale = sm.getSunDiameter() / SkyModel.DEFAULT_SUN_DIAMETER;
		// Scale drifts of 0.01 or less keep the current scale.
		if (Math.abs(mySun.getScaleX() - targetScale) > 0.01) {
			mySun.setScaleX(targetScale);
			mySun.setScaleY(targetScale);
		}
		
		updateCrownScale();
		updateLight();
	}
	
	private void updateCrownScale() {
		double sunElevation = getStageModel().momentModel.astro.sunMoonState.sunPoint.elevation;

		DisplayObject2 crown = mySun.getCrown();
		
		// The interpolator maps sun elevation to a value, and the crown is scaled to 1.2 times
		// that value. For example, 0.5 gives a crown scale of 0.6.
		float v = (Float) SunCrownAlphaInterpolator.instance.get((float) sunElevation);
		float scale = v * 1.2f;
		crown.setScaleX(scale);
		crown.setScaleY(scale);
		
	}
	
	private void updateLight() {
		int sunColor = getSkyModel().getSunColor();
		
		// This refills myTempPoint from the model. If it is null, the previous tint stays in
		// place.
		Point2 sunPoint = getSkyModel().getSunPoint(myTempPoint);
		if (sunPoint == null) {
			Logger.logSevere("getModel().getSunPoint() is null");
			return;
		}
		
		if (getSkyModel() == null) {
			Logger.logSevere("SunBox, getModel() is null");
			return;
		}
		
		if (getSkyModel().getMistCover() == null) {
			Logger.logSevere("SunBox, getModel().getMistCover() is null");
			return;
		}
		
		AlphaColor mistColor = getSkyModel().getMistCover().getAlphaColorForY(sunPoint.y, myTempAlphaColor);
		int color = 0;
		// A zero or missing mist alpha leaves the mist term at 0. Otherwise the mist alpha is
		// first remapped by getSunCoverAlpha.
		if (mistColor != null && mistColor.alpha != 0) {
			float alpha = SkyModel.getSunCoverAlpha(mistColor.alpha);
			color = ColorUtil.applyAlpha(mistColor.color, alpha);
		}
		float[] colorTransform = Stage.getInstance().tempColorTransform;
		// The same transform array is applied to both body and crown, so they always share one
		// tint.
		ColorTransforms.apply(colorTransform, sunColor, color);
		mySun.getBody().setColorTransform(colorTransform);
		mySun.getCrown().setColorTransform(colorTransform);
	}

	public void setAtlas(TextureAtlas atlas) {
		mySun.atlas = atlas;
	}

	public Sun getSun() {
		return mySun;
	}
}
