/*
 * Renders the cumulus cloud field of a sky and keeps it in step with the weather model. init
 * builds a ClassicCloudField from the sky atlas and subscribes a ticker listener that advances the
 * field by the ticker delta. doDispose removes that listener and disposes the AmelieController. On
 * a sky change, the current and next cloud modes are mapped to templates of horizon gap and
 * density, which are pushed into the field with the transition phase. Validation then sets
 * position, size, wind-driven speed, the light and mist color transform, and the play state. init
 * must run before any sky change or validation, since both use the field.
 */
package yo.lib.yogl.stage.sky.clouds;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.color.ColorTransforms;
import rs.lib.color.ColorUtil;
import rs.lib.color.AlphaColor;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.clouds.classicCloudField.ClassicCloudField;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class CumulusCloudsBox extends SkyPartBox {

	private ClassicCloudField myField;
	private HashMap<String, CumulusCloudTemplate> myTemplateMap;
	public String textureNamePrefix;
	public int textureCount;
	/**
	 * Calls tick handler of Cumulus Clouds
	 */
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent (Event event) {
			float dt = mySky.getModel().stageModel.ticker.delta;
			myField.tick(dt);
		}
	};

	public float debugAcceleration = 1;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	/**
	 * The controller is created with the box. updatePlay checks it for null because doDispose
	 * clears it.
	 */
	private AmelieController myAmelieController = new AmelieController(this);

	public CumulusCloudsBox (Sky sky) {
		super(sky);
	}

	public void init () {
		textureNamePrefix = "cloud";
		textureCount = 5;
		myField = new ClassicCloudField(mySky.getYoStage().getTextureController().skyAtlasTask.getAtlas(), textureNamePrefix, textureCount);
		
		myField.coupleScaleAndZ(1, 4000);
		// Clouds are placed in depth between 2000 and 4500.
		Range zRange = new Range(2000, 4500);
		myField.setZRange(zRange);
		addChild(myField);
		
		mySky.getModel().stageModel.ticker.eventDispatcher.add(tick);
	}

	@Override
	protected void doDispose () {
		myAmelieController.dispose();
		myAmelieController = null;
		mySky.getModel().stageModel.ticker.eventDispatcher.remove(tick);
	}

	@Override
	protected void setContentVisible (boolean value) {
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		// The model is applied again whenever content turns visible, so the field matches the
		// weather at that moment.
		if (value) {
			reflectSkyModel();
		}
	}

	@Override
	protected void doSkyChange (ObjectEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.payload;
		// Deltas without a stage part are ignored. A light-only change invalidates only while the
		// field is visible.
		if (delta.stageDelta == null) return;
		reflectSkyModel();
		if (delta.stageDelta.all || delta.stageDelta.weather) {
			invalidate();
		}
		else if (delta.stageDelta.light && myField.isVisible()) {
			invalidate();
		}
	}

	private void reflectSkyModel () {
		WeatherSky weatherSky = getStageModel().momentModel.weather.sky;
		String currentCloudsMode = weatherSky.clouds.getValue();
		String nextCloudsMode = weatherSky.cloudsNext.getValue();
		float currHorizonGap = 0;
		float nextHorizonGap = 0;
		float currDensity = 0;
		float nextDensity = 0;
		// Clear, overcast and null modes mean no cumulus, so gap and density stay 0. Any other
		// mode must have a template, or getTemplate throws.
		boolean isCurrVisible = currentCloudsMode != null &&
			!CoreUtil.equalsNullSafe(currentCloudsMode, "clear") &&
			!CoreUtil.equalsNullSafe(currentCloudsMode, "overcast");
		boolean isNextVisible = nextCloudsMode == null || CoreUtil.equalsNullSafe(nextCloudsMode, "clear") || CoreUtil.equalsNullSafe(nextCloudsMode, "overcast") ? false : true;
		if (isCurrVisible) {
			CumulusCloudTemplate template = getTemplate(currentCloudsMode);
			currHorizonGap = template.horizonGap;
			currDensity = template.density;
		}
		myField.setHorizonGap(currHorizonGap);
		myField.setDensity(currDensity);
		if (isNextVisible) {
			CumulusCloudTemplate template = getTemplate(nextCloudsMode);
			nextHorizonGap = template.horizonGap;
			nextDensity = template.density;
		}
		myField.setNextHorizonGap(nextHorizonGap);
		myField.setNextDensity(nextDensity);
		float transitionPhase = 0;
		// When the current and next modes are equal, including both null, the phase stays 0 and
		// the field does not blend.
		if (!CoreUtil.equalsNullSafe(currentCloudsMode, nextCloudsMode)) {
			transitionPhase = weatherSky.getCloudsTransitionPhase();
		}
		myField.setTransitionPhase(transitionPhase);
		myField.apply();
	}

	@Override
	protected void doContentPlay (boolean value) {
		updatePlay();
	}

	@Override
	protected void doValidate () {
		MomentWeather weather = getStageModel().momentModel.weather;
		myField.setX(getX());
		myField.setY(0);
		myField.setSize(myWidth, myHeight);

		// Speed is the 2D wind speed × 2 × debugAcceleration / minScale. For example, wind 3,
		// acceleration 1 and minScale 2 give 3.
		float speed = getStageModel().getWindSpeed2d() * 2 * debugAcceleration / Logger.minScale;
		myField.setSpeed(speed);
		updateLight();
		updatePlay();
	}

	private void updateLight () {
		int cloudColor = getStageModel().light.getCloudsLightColor();
		float y = myHeight / 2f;
		AlphaColor mistColorTransform = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		// The mist color is 0 when there is no mist transform or its alpha is 0. Otherwise it is
		// the mist color with its alpha applied.
		int mistColor = mistColorTransform == null || mistColorTransform.alpha == 0 ? 0 : ColorUtil.applyAlpha(mistColorTransform.color, mistColorTransform.alpha);
		// The cloud light color and the mist color are combined into the field's transform vector,
		// which is then marked stale.
		ColorTransforms.apply(myField.getColorTransformVector(), cloudColor, mistColor);
		myField.invalidateColorTransform();

	}

	private void updatePlay () {
		boolean value = myIsContentPlay;
		myField.setPlay(value);
		if (myAmelieController != null) {
			myAmelieController.setPlay(value);
		}
	}

	public ClassicCloudField getField () {
		return myField;
	}

	public AmelieController getAmelieController () {
		return myAmelieController;
	}

	private CumulusCloudTemplate getTemplate (String key) {
		// The map is built on first use. For example, partlyCloudy maps to gap 104 and density
		// 0.75.
		if (myTemplateMap == null) {
			myTemplateMap = new HashMap<String, CumulusCloudTemplate>();
			myTemplateMap.put("fair", new CumulusCloudTemplate(104, 0.075f));
			myTemplateMap.put("partlyCloudy", new CumulusCloudTemplate(104, 0.75f));
			myTemplateMap.put("mostlyCloudy", new CumulusCloudTemplate(52, 1.5f));
		}
		CumulusCloudTemplate v = myTemplateMap.get(key);
		if (v == null) {
			throw new RuntimeException("clouds template not found, cloudsMode=\"" + key + "\"");
		}
		return v;
	}

}
