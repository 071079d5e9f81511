/*
 * Keeps the visual state of one stage on top of a MomentModel and batches every change into a
 * single "change" event. The constructor subscribes to the moment model's onChange signal and
 * builds the thunder, air, light, new-year, egg-hunt and sky sub-models. Moment-model updates and
 * the setters all write flags into one pending YoStageModelDelta through requestDelta, which also
 * schedules a deferred validate task. When that task runs it sends the delta on onChange and
 * clears it, so several changes made before then reach listeners as one event. apply() forces that
 * send at once, and dispose() must be called to unsubscribe from the moment model.
 */
package yo.lib.yogl.stage.model;

import rs.lib.app.DeferredTask;
import rs.lib.color.ColorUtil;
import rs.lib.color.Hsl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.yogl.stage.sky.model.SkyModel;

public class YoStageModel {
	public static float DEFAULT_VIEW_ANGLE = 180;

	/**
	 * The moon light color.
	 */
	public static int MOON_LIGHT_COLOR = 0xdbd8a2;

	/** Unique id number. */
	private static long ourUin = 0;
	public String name;

	/**
	 * MomentModel Event change handler
	 */
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The cast relies on the moment model dispatching ObjectEvent with a MomentModelDelta
			// payload, which the private handler reads.
			ObjectEvent e = (ObjectEvent)event;
			YoStageModel.this.onMomentModelChange(e);
		}
	};

	/**
	 * Dispatches the pending delta as a "change" event.
	 */
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			// If the task runs with no pending delta, this is logged and no event is sent.
			if (myDelta == null) {
				rs.lib.Logger.logSevere("YoStageModel.validate(), myDelta instanceof null");
				return;
			}

			// The pending delta is cleared before dispatch, so a listener that calls requestDelta
			// gets a fresh delta and a new schedule instead of changing the one being delivered.
			YoStageModelDelta delta = myDelta;
			delta.model = YoStageModel.this;
			myDelta = null;

			ObjectEvent event = new ObjectEvent("change", delta);
			onChange.dispatch(event);
		}
	};
	public String clipDir = "clip";

	public MomentModel momentModel;
	public Signal onChange;
	public Signal onPlayChange;
	public SoundManager soundManager;
	public ThunderModel thunder;
	public AirModel air;
	public LightModel light;
	private ILandscapeModel myLandscapeModel;
	public NewYearMonitor newYearMonitor;
	public EggHuntModel eggHuntModel;

	private boolean myIsPlay;

	private DeferredTask myValidateAction;
	private SkyModel mySkyModel;
	private float myViewDirection = DEFAULT_VIEW_ANGLE;
	public long uin;
	private Hsl myTempHsl;

	private boolean myIsFun;
	private boolean myIsAnimatePhotoLanscapes;
	private boolean myIsAnimationDisabled;
	private YoStageModelDelta myDelta;
	public Ticker ticker;
	public Moment moment;
	public int appRole;

	public YoStageModel (MomentModel momentModel, SoundManager soundManager) {
		myDelta = null;
		myIsPlay = false;
		uin = 0;
		myTempHsl = new Hsl();
		myIsFun = true;
		appRole = 0;
		myIsAnimatePhotoLanscapes = true;
		ticker = new Ticker();
		this.momentModel = momentModel;
		this.soundManager = soundManager;
		moment = momentModel.moment;

		// Static counter raised once per instance, so the first model gets uin 1, the second 2,
		// and so on.
		ourUin++;
		uin = ourUin;

		onChange = new Signal();
		onPlayChange = new Signal();
		this.momentModel.onChange.add(onMomentModelChange);

		thunder = new ThunderModel(this);
		air = new AirModel(this);
		light = new LightModel(this);
		myLandscapeModel = null;
		newYearMonitor = new NewYearMonitor(this);
		eggHuntModel = new EggHuntModel();
		myValidateAction = new DeferredTask(validate, "YoStageModel.validate()");

		// A synthetic delta with all=true runs the change handler once, so the sub-models created
		// above are refreshed and a full delta is pending; mySkyModel is still null during this
		// call because it is created afterwards.
		MomentModelDelta delta = new MomentModelDelta();
		delta.all = true;
		onMomentModelChange(new ObjectEvent("change", delta));
		mySkyModel = new SkyModel(this);
		mySkyModel.useHackScreenGap = false;
	}

	/**
	 * Unsubscribing stops moment changes from reaching disposed sub-models, and disposing the
	 * validate task means any pending delta is never dispatched.
	 */
	public void dispose () {
		newYearMonitor.dispose();
		newYearMonitor = null;

		momentModel.onChange.remove(onMomentModelChange);

		thunder.dispose();
		air.dispose();
		light.dispose();

		myValidateAction.dispose();
		myValidateAction = null;

		mySkyModel.dispose();
		mySkyModel = null;
		myLandscapeModel = null;
		ticker.dispose();
		ticker = null;
	}

	private void onMomentModelChange (ObjectEvent e) {
		// Without location info, nothing is refreshed and no delta is requested, and this includes
		// the initial call from the constructor.
		if (momentModel.location.getInfo() == null) return;
		thunder.onMomentModelChange(null);
		light.invalidateOvercastSheetLight();
		air.updateMistColor();
		light.onMomentModelChange();
		air.onMomentModelChange();

		// The all flag is only ever raised here, never cleared, so an earlier all=true survives
		// later merges; momentModelDelta, weather and day take the latest event's values.
		MomentModelDelta modelDelta = (MomentModelDelta)e.payload;
		YoStageModelDelta delta = requestDelta();
		if (modelDelta.all) delta.all = true;
		delta.momentModelDelta = modelDelta;
		delta.weather = modelDelta.weather;
		delta.day = modelDelta.day;
	}

	/**
	 * Package-private hook that refreshes the mist color and then light and air without requesting
	 * a delta.
	 */
	void onThunderChange () {
		air.updateMistColor();
		light.onThunderChange();
		air.onThunderChange();
	}

	public void setLandscapeModel (ILandscapeModel value) {
		// Same-value calls are ignored; comparison is by reference, and any real change marks the
		// whole stage as changed.
		if (myLandscapeModel == value) return;
		myLandscapeModel = value;
		requestDelta().all = true;
	}

	public ILandscapeModel getLandscapeModel () {
		return myLandscapeModel;
	}

	/**
	 * A NaN speed counts as 0, and the sign depends on the view direction, so the same wind can
	 * read positive or negative.
	 */
	public float getWindSpeed2d () {
		float y = getWeather().wind.speed.getValue();
		if (Float.isNaN(y)) {
			y = 0;
		}

		float pm = computeWindSpeedSign();
		if (Float.isNaN(pm)) {
			rs.lib.Logger.logSevere("wind sign instanceof missing");
			return y;
		}
		return y * pm;
	}

	private float computeWindSpeedSign () {
		MomentWeather w = getWeather();
		// Example: direction 270 and view 180 give (270-180+360)%360-180 = -90, so the sign is -1;
		// direction 90 gives 270-180 = 90, so the sign is +1. A NaN direction fails the >= test
		// and gives -1.
		float dd = w.wind.direction.getValue();
		float d = (dd - myViewDirection + 360) % 360 - 180;
		return d >= 0 ? 1.f : -1.f;
	}

	/**
	 * The view direction feeds the wind sign, so a change requests a full delta.
	 */
	public void setViewDirection (float value) {
		if (myViewDirection == value) return;
		myViewDirection = value;
		requestDelta().all = true;
	}

	public void setFun (boolean b) {
		if (myIsFun == b) return;
		myIsFun = b;
		requestDelta().all = true;
	}

	public boolean haveFun () {
		return myIsFun;
	}

	public float getViewDirection () {
		return myViewDirection;
	}

	/**
	 * Only the animatePhotoLandscapes flag is raised, not all.
	 */
	public void setAnimatePhotoLanscapes (boolean value) {
		if (myIsAnimatePhotoLanscapes == value) return;
		myIsAnimatePhotoLanscapes = value;
		requestDelta().animatePhotoLandscapes = true;
	}

	/**
	 * With animations disabled, landscapes show their content at once instead of fading it in.
	 */
	public boolean isAnimationDisabled () {
		return myIsAnimationDisabled;
	}

	/**
	 * No delta is requested, so listeners are not told about this change.
	 */
	public void setAnimationDisabled (boolean value) {
		myIsAnimationDisabled = value;
	}

	public boolean toAnimatePhotoLanscapes () {
		return myIsAnimatePhotoLanscapes;
	}

	public void findColorTransform (float[] vector, float distance) {
		findColorTransform(vector, distance, "ground");
	}

	public void findColorTransform (float[] vector, float distance, String matType) {
		findColorTransform(vector, distance, matType, 0xffffff);
	}

	/**
	 * Fills vector with eight floats: light color and weight in 0..3, cover color in 4..6. During
	 * a thunder flash the light stays white and the cover is mixed toward white by its own alpha,
	 * then given alpha max(cover alpha, flash alpha). Otherwise any matType except "light" takes
	 * the ambient light, multiplied by matColor unless that is white. "air_snow" and "snow" then
	 * raise its HSL saturation, capped at 1, and snow also mixes with plain light by the overcast
	 * phase.
	 */
	public void findColorTransform (float[] vector, float distance, String matType, int matColor) {
		float sheetAlpha = getWeather().sky.getOvercastTransitionPhase();

		boolean isFlash = thunder.isFlash();
		int cover = air.findDistanceAirCover(distance);

		int light = 0xffffff;
		if (isFlash) {
			float oa = thunder.findFlashCoverAlpha();

			int c0 = 0xffffff;
			float a0 = (cover >> 24 & 0xff) / 255f;
			int c1 = cover & 0xffffff;

			c1 = ColorUtil.mix(c0, a0, c1);
			c1 = ColorUtil.applyAlpha(c1, Math.max(a0, oa));
			cover = c1;
		} else if (!"light".equals(matType)) {
			if (matColor == 0xffffff) {
				light = this.light.getAmbientLightColor();
			} else {
				light = ColorUtil.multiply(matColor, this.light.getAmbientLightColor());
			}
			if ("air_snow".equals(matType)) {
				float s = LightModel.AIR_SNOW_REFLECTION_RATIO;
				myTempHsl = ColorUtil.toHsl(light, myTempHsl);
				myTempHsl.setSaturation(Math.min(1, myTempHsl.getSaturation() * s));
				light = ColorUtil.toRgb(myTempHsl);
			} else if ("snow".equals(matType)) {
				myTempHsl = ColorUtil.toHsl(light, myTempHsl);
				myTempHsl.setSaturation(Math.min(1, myTempHsl.getSaturation() * LightModel.DEFAULT_SNOW_REFLECTION_RATIO));
				int snowLight = ColorUtil.toRgb(myTempHsl);
				light = ColorUtil.mix(snowLight, light, sheetAlpha);
			}
		}

		fillVectorWithLightAndCover(vector, light, cover);
	}

	private static void fillVectorWithLightAndCover (float[] vector, int light, int cover) {
		fillVectorWithLightAndCover(vector, light, cover, 1);
	}

	/**
	 * The cover's top byte is its alpha. With cover alpha 128 and brush 1, get = 0.5, so light
	 * channel 255 becomes 255*0.5/256 ≈ 0.498 and cover channel 255 becomes 255*0.5/255 = 0.5.
	 * vector needs at least 8 elements.
	 */
	private static void fillVectorWithLightAndCover (float[] vector, int light, int cover, float brush) {
		float get = (float)(cover >> 24 & 0xff) / 256 * brush;
		float c = (1 - get) * brush / 256;

		vector[0] = (float)(light >> 16 & 0xff) * c;
		vector[1] = (float)(light >> 8 & 0xff) * c;
		vector[2] = (float)(light & 0xff) * c;
		vector[3] = brush;

		c = get / 255;

		vector[4] = (float)(cover >> 16 & 0xff) * c;
		vector[5] = (float)(cover >> 8 & 0xff) * c;
		vector[6] = (float)(cover & 0xff) * c;
		vector[7] = 0;
	}

	/**
	 * Runs the moment model's apply first, then validation immediately instead of waiting for the
	 * deferred task.
	 */
	public void apply () {
		momentModel.apply();
		myValidateAction.runNow();
	}

	/**
	 * The delta is created lazily and reused until validate clears it; every call reschedules, and
	 * callers set their flags on the returned object.
	 */
	public YoStageModelDelta requestDelta () {
		if (myDelta == null) myDelta = new YoStageModelDelta();

		myValidateAction.schedule();

		return myDelta;
	}

	public void setPlay (boolean b) {
		// Logging comes before the equality check, so repeated calls are logged too; onPlayChange
		// listeners get a null event.
		rs.lib.Logger.log("YoStageModel.setPlay(), b=" + b);
		if (myIsPlay == b) return;
		myIsPlay = b;
		onPlayChange.dispatch(null);
		// The ticker runs while play is true.
		ticker.setRunning(b);
		thunder.setPlay(b);
	}

	public boolean isPlay () {
		return myIsPlay;
	}

	public Location getLocation () {
		return momentModel.location;
	}

	public MomentWeather getWeather () {
		return momentModel.weather;
	}

	public MomentDay getDay () {
		return momentModel.day;
	}

	public MomentAstro getAstro () {
		return momentModel.astro;
	}

	public SkyModel getSkyModel () {
		return mySkyModel;
	}

	@Override
	public String toString () {
		return super.toString() + ", name=" + name;
	}
}
