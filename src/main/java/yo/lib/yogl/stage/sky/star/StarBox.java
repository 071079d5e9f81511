/*
 * Draws the night sky's stars: a StarSheet of blinking points and a ShootingStarBox, both children
 * of this sky part. A sky model change triggers a full update on all or mist changes, and only a
 * light update when the stage light changes; nothing updates while content is hidden. update hides
 * the sheet under cloud cover. Otherwise it derives myAlpha from the sun's elevation, shows the
 * sheet and the shooting stars only when that alpha is above zero, and then applies mist through
 * updateLight.
 */
package yo.lib.yogl.stage.sky.star;

import rs.lib.color.AlphaColor;
import rs.lib.event.ObjectEvent;

import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class StarBox extends SkyPartBox {

	/**
	 * Sun elevations at or below this keep stars fully opaque; at or above INVISIBLE_SUN_ELEVATION
	 * stars get alpha 0.
	 */
	private static final float STRONG_VISIBLE_SUN_ELEVATION = -15.0f;
	private static final float INVISIBLE_SUN_ELEVATION = 1.0f;
	private StarSheet mySheet;
	private float myAlpha = 1;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	public ShootingStarBox shootingBox;

	public StarBox(Sky sky) {
		super(sky);
		
		mySheet = new StarSheet();
		mySheet.setTexture(sky.getYoStage().getTextureController().starTextureTask.getTexture());
		mySheet.setVisible(false);
		mySheet.setEnabled(isContentVisible());
		mySheet.play = isPlay();
		addChild(mySheet);
		
		shootingBox = new ShootingStarBox(getStageModel());
		addChild(shootingBox);
	}

	@Override
	protected void doSkyChange(ObjectEvent e) {
		if (!isContentVisible()) return;
		SkyModelDelta delta = (SkyModelDelta)e.payload;
		if (delta.all || delta.mist) {
			update();
			return;
		}
		if (delta.stageDelta != null && delta.stageDelta.light) {
			updateLight(); 
		}
	}
	
	private void update() {
		// visible ends up as the negation of cloud cover.
		boolean visible = getSkyModel().isCoveredWithClouds();
		if (visible) visible = false;
		else visible = true;
		if (!visible) {
			mySheet.setVisible(visible);
			return;
		}
		updateAlpha();
		visible = myAlpha > 0;
		mySheet.setVisible(visible);
		shootingBox.setVisible(visible);
		if (!visible) return;
		updateLight();
	}

	@Override
	protected void doLayout() {
		layoutExpandChildren();
		// The sheet's stars have negative y, so placing the sheet at the box height makes them
		// fill upward from the bottom edge.
		mySheet.setY(getHeight());
		mySheet.setSize((int)getWidth(), (int)getHeight());
	}

	@Override
	protected void doContentVisible(boolean isVisible) {
		mySheet.setEnabled(isVisible);
		if (isVisible) {
			update();
		}
	}
	
	@Override
	protected void doContentPlay(boolean isPlay) {
		mySheet.play = isPlay;
	}
	
	private void updateLight() {
		float height = getHeight();
		// When the height is NaN the mist lookup is skipped and the sheet alpha is left as it was.
		if (Float.isNaN(height)) return;
		AlphaColor color = getSkyModel().getMistCover().getAlphaColorForY(height, myTempAlphaColor);
		float alpha = 1 - color.alpha;
		// The final sheet alpha is mist transparency times the sun-based alpha, e.g. 0.8 * 0.5 =
		// 0.4.
		alpha *= myAlpha;
		mySheet.setAlpha(alpha);
	}
	
	private void updateAlpha() {
		myAlpha = findAlpha();
	}
	
	private float findAlpha() {
		float sunElevation = (float)getSkyModel().stageModel.getAstro().sunMoonState.sunPoint.elevation;
		if (sunElevation >= INVISIBLE_SUN_ELEVATION) {
			return 0;
		}
		if (sunElevation <= STRONG_VISIBLE_SUN_ELEVATION) {
			return 1;
		}
		// Fades linearly between the two limits: alpha = (1 - elevation) / 16, so -15 gives 1, -7
		// gives 0.5 and 1 gives 0.
		sunElevation = 1 - sunElevation;
		float y = sunElevation/(1 - STRONG_VISIBLE_SUN_ELEVATION);
		return y;
	}

}
