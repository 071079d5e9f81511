/*
 * Turns the stage's astronomical and weather state into sky geometry and colors: sun and moon
 * screen positions, diameters, colors, and a vertical sky gradient blended with mist. Stage change
 * events reach onStageModelChange, which drops the cached gradient and recomputes the sun's
 * vertical angle range. Setters and the listener mark flags on one pending SkyModelDelta through
 * requestDelta, and the deferred validate task later dispatches it once on onChange. Elevations
 * map to y with the horizon at the model height. Azimuths map to x across the width and are
 * shifted by 180 degrees when latitude is not positive.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;
import java.util.Calendar;

import rs.lib.Logger;
import rs.lib.app.DeferredTask;
import rs.lib.astro.AstroPoint;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.GradientUtil;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.time.CalendarUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public final class SkyModel {
	public static final float HORIZON_DISTANCE = 7000;
	
	public static final float TOP_DISTANCE = 2000;

	public static final int OVERCAST_FOREGROUND = 0xE0E0E0;

	public static int TOP_OVERCAST_COLOR = 0xACC3D6;

	public static int BOTTOM_OVERCAST_COLOR = 0x9DAAB2;

	/**
	 * Copied from BOTTOM_OVERCAST_COLOR at class initialization, so later assignments to that
	 * non-final field do not change this value.
	 */
	public static final int OVERCAST_BACKGROUND = BOTTOM_OVERCAST_COLOR;

	public static float DEFAULT_WIDTH = 1024;

	public static float DEFAULT_SUN_DIAMETER = 60;

	public static float DEFAULT_MOON_DIAMETER = 40;
	
	/**
	 * Screen elevation below which isSunVisible reports the sun hidden; an elevation of exactly -2
	 * still counts as visible.
	 */
	private static float SUN_INVISIBLE_ELEVATION = -2;

	public String name;

	public boolean useHackScreenGap = true;

	/**
	 * Pending change flags: null when nothing awaits dispatch, created by requestDelta and cleared
	 * by validate.
	 */
	private SkyModelDelta myDelta;

	private static float DEFAULT_VERTICAL_ANGLE = 40;

	/**
	 * Built lazily by initStatic, which reads the top and bottom overcast colors only on that
	 * first call.
	 */
	private static ArrayList<GradientStop> OVERCAST_GRADIENT;
	
	/**
	 * Scratch color reused by getGradient and getSkyColorForY, so a value read from it holds only
	 * until the next such call.
	 */
	private AlphaColor myTempAlphaColor = new AlphaColor();

	private float myX = 0;

	private float myY = 0;

	private float myWidth = 400;

	private float myHeight = 400;
	
	/**
	 * NaN means the sun's azimuth spans the whole width; otherwise the sun's x range is this many
	 * units, centered in the width.
	 */
	private float mySunAzimuthWidth = Float.NaN;

	private float myDistance = Float.NaN;

	private float myScale = 1;

	private double myMaxSunElevation = 0;

	/**
	 * Top of the visible area in scaled units; it is divided by the scale before being compared
	 * with the model height.
	 */
	private float myScreenTopY = 0;

	/**
	 * Cached result of getGradient; the stage listener sets it to null so that the next call
	 * rebuilds it.
	 */
	private ArrayList<GradientStop> myGradient;

	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();


	public MomentModel momentModel;

	public YoStageModel stageModel;

	public Signal onChange;



	private DeferredTask myValidateAction;

	private float mySunVerticalAngleRange;

	private float myMoonVerticalAngleRange;

	/**
	 * When set, getMoonPoint returns this position instead of the astronomical one.
	 */
	public Point2 screenshotMoonPoint;

	private SkyMistCover myMistCover;

	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		momentModel = stageModel.momentModel;
		onChange = new Signal();
		// requestDelta schedules this task and apply runs it at once; it runs validate either way.
		myValidateAction = new DeferredTask(validate, "SkyModel.validate()");
		
		mySunVerticalAngleRange = DEFAULT_VERTICAL_ANGLE;
		myMoonVerticalAngleRange = 20;
		myMistCover = new SkyMistCover(this);
		// Needs stageModel and momentModel assigned above, because it reads the location and the
		// current moment.
		updateMaxSunElevation();
		// Registered last; dispose removes this same listener.
		stageModel.onChange.addListener(onStageModelChange);
	}

	public void dispose() {
		stageModel.onChange.removeListener(onStageModelChange);
		myMistCover.dispose();
	}

	public float getSunScreenElevation () {
		return (float)momentModel.astro.sunMoonState.sunPoint.elevation;
	}

	public float getMoonScreenElevation () {
		// The moon elevation is compressed into the moon's 20 degree range here, while the sun
		// getter above returns the raw elevation and sunElevationToY compresses it later.
		return (float)adaptPlanetElevationForScreen(momentModel.astro.sunMoonState.moonPoint.elevation, myMoonVerticalAngleRange);
	}

	/**
	 * Takes the sun elevation at 12 o'clock of the current day as the vertical angle range of the sun.
	 */
	private void updateMaxSunElevation() {
		Location location = stageModel.getLocation();
		SunMoonStateComputer sunMoonComputer = location.requestSunMoonStateComputer();
		Moment moment = momentModel.moment;
		// The local date is set to hour 12 in the thread calendar and then converted to GMT for
		// the computer.
		long time = moment.getLocalDate();
		Calendar c = CalendarUtils.getThreadCalendar();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR, 12);
		time = c.getTimeInMillis();
		time = TimeUtils.toGmt(time, moment.getTimeZone());
		sunMoonComputer.setTime(time);
		LocationInfo info = location.getInfo();
		// Without location info the previous range stays in effect.
		if (info == null) return;
		AstroPoint sunp = sunMoonComputer.getSunPosition(info.getEarthPosition());
		myMaxSunElevation = sunp.elevation;
		// Noon elevations below 10, including negative ones, are raised to 10, so the range stays
		// inside the 1..90 that setSunVerticalAngleRange accepts.
		if (myMaxSunElevation < 10) {
			setSunVerticalAngleRange(10);
		}
		else {
			setSunVerticalAngleRange((float)myMaxSunElevation);
		}
	}

	/**
	 * Leaves elevations below three quarters of the range unchanged and linearly squeezes the span
	 * from 3/4·range to 90 into 3/4·range..range. With range 40, t = 30 and t2 = 10: elevation 60
	 * becomes 30 + 10·30/60 = 35, and 90 becomes 40. Values above 90 are logged and clamped first.
	 */
	private double adaptPlanetElevationForScreen(double elevation, float screenElevationDegree) {
		double limit = 90;
		if (elevation > limit) {
			Logger.logSevere("elevation > 90, value=" + elevation);
			elevation = limit;
		}
		double t = screenElevationDegree * 3/4;
		double t2 = screenElevationDegree * 1/4;
		if (elevation > t) {
			elevation = t + t2 * (elevation - t)/(90 - (float)t);
		}
		return elevation;
	}

	/**
	 * Fills and returns out, which must be non-null. It returns null with a logged error when the
	 * width is NaN or the sun point is missing. x can still be NaN when location info is absent.
	 */
	public Point2 getSunPoint(Point2 out) {
		Point2 p = out;
		if (Float.isNaN(myWidth)) {
			Logger.logSevere("getSunLocation(), this.width instanceof NaN");
			return null;
		}
		AstroPoint sunp = momentModel.astro.sunMoonState.sunPoint;
		if (sunp == null) {
			Logger.logSevere("SkyModel.get-sunPoint(), sunp missing");
			return null;
		}
		double angle = sunp.azimuth;
		double elevation = getSunScreenElevation();
		p.x = getSunXForAsimuth((float)angle);
		p.y = sunElevationToY(elevation);
		return p;
	}

	/**
	 * Only a completed overcast transition, with phase exactly 1, counts; during a partial
	 * transition the sun stays visible.
	 */
	public boolean isCoveredWithClouds() {
	    return momentModel.weather.sky.getOvercastTransitionPhase() == 1;
    }

	public boolean isSunVisible () {
		if (isCoveredWithClouds()) return false;
		return getSunScreenElevation() >= SUN_INVISIBLE_ELEVATION;
	}

	public int getSunColor () {
		float sunElevation = getSunScreenElevation();
		// Keyed by the raw sun elevation; get returns Object, hence the cast.
		return (Integer)SunColorInterpolator.instance.get(sunElevation);
	}

	public float getSunDiameter () {
		float sunElevation = getSunScreenElevation();
		return (Float)SunDiameterInterpolator.instance.get(sunElevation);
	}

	public Point2 getMoonPoint(Point2 out) {
		if (screenshotMoonPoint != null) {
			out.x = screenshotMoonPoint.x;
			out.y = screenshotMoonPoint.y;
			return out;
		}
		AstroPoint moonp = momentModel.astro.sunMoonState.moonPoint;
		// Returns null without logging when the moon point is missing, unlike getSunPoint.
		if (moonp == null) return null;
		double angle = moonp.azimuth;
		float elevation = getMoonScreenElevation();
		out.x = getMoonXForAsimuth(angle);
		out.y = moonElevationToY(elevation);
		return out;
	}

	/**
	 * With width 1024 and a sun azimuth width of 600, a northern azimuth of 90 gives 212 +
	 * 600·0.25 = 362, and 180 gives the center, 512. In the other branch azimuth 0 lands at the
	 * center.
	 */
	private float getSunXForAsimuth(float azimuth) {
		if (Float.isNaN(this.myWidth)) {
			Logger.logSevere("getSunXForAsimuth(), getWidth() is undefined");
			return Float.NaN;
		}
		if (momentModel.location.getInfo() == null) {
			Logger.logSevere("getSunXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		float value;
		if (momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) {
			value = azimuth / 360;
		}
		else {
			value = ((azimuth + 180) % 360) / 360;
		}
		float span = myWidth;
		if (! Float.isNaN(mySunAzimuthWidth)) {
			span = mySunAzimuthWidth;
		}
		return  (myWidth - span)/2 + span * value;
	}

	private float getMoonXForAsimuth(double azimuth) {
		if (momentModel.location.getInfo() == null) {
			Logger.logSevere("getMoonXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		float value;
		if (momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) {
			// Unlike the sun, the moon always spans the full width.
			value = (float)(myWidth * azimuth / 360);
		}
		else {
			value = (float)(myWidth * ((azimuth + 180) % 360) / 360);
		}
		return value;
	}

	/**
	 * Rebuilt only when the cache is null. Each stop's color is then blended in place with the
	 * mist gradient's color and alpha at the same position, so the mist is part of the cached
	 * list.
	 */
	public ArrayList<GradientStop> getGradient() {
		if (myGradient != null) return myGradient;
		double sunElevation = momentModel.astro.sunMoonState.sunPoint.elevation;

		myGradient = mySunLevelToSkyGradientInterpolator.getCopy((float)sunElevation);
		
		ArrayList<GradientStop> maskGradient = myMistCover.getAlphaGradient();

		if (maskGradient != null) {
			for (GradientStop item : myGradient) {
				GradientUtil.findColor(maskGradient, item.position, myTempAlphaColor);
				item.color = ColorUtil.mix(item.color, myTempAlphaColor.alpha, myTempAlphaColor.color);

			}
		}

		return myGradient;
	}

	/**
	 * Finds the first stop whose position is at least alpha and mixes the previous stop with it at
	 * ratio r; if that is the first stop, its color is returned as is. With stops at 0 and 255,
	 * alpha 51 gives r = 51/255 = 0.2. Throws outside 0..255, needs a non-empty gradient, and
	 * returns -1 when alpha lies beyond the last stop.
	 */
	public int findGradientColorForRatio(int alpha) {
		if (!(alpha >= 0 && alpha <= 255)) throw new RuntimeException("ratio is out of range, ratio=" + alpha);
		ArrayList<GradientStop> g = this.getGradient();
		GradientStop g0 = g.get(0);
		GradientStop g1 = null;
		int count = g.size();
		for (int i = 0; i < count; i++) {
			GradientStop g2 = g.get(i);
			if (alpha <= g2.position) {
				if (g1 == null) return g2.color;
				float r = ((float)alpha - g1.position)/(g2.position - g1.position);
				return ColorUtil.mix(g1.color, g2.color, r);
			}
			g1 = g2;
		}
		return -1;
	}

	/**
	 * Unchanged values return early so no delta is scheduled, as in setSize, setScale and
	 * setScreenTopY.
	 */
	public void setLocation(float x, float y) {
		if (myX == x && myY == y) return;
		myX = x;
		myY = y;
		requestDelta().location = true;
	}

	public void setSize(float width, float height) {
		// An invalid width is reported and ignored, and the old size is kept.
		if (Float.isNaN(width) || width <= 0) {
			Logger.analyticsAssertLabeled("SkyModel.setSize(), unexpected width", "width=" + width);
			return;
		}

		if (Float.isNaN(height) || height <= 0) {
			if (Logger.testMode) {
				Logger.analyticsAssertLabeled("SkyModel.setSize(), unexpected height", "height=" + height);
				return;
			}
		}
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		SkyModelDelta delta = requestDelta();
		delta.size = true;
		// The mist cover is invalidated together with the size flag.
		myMistCover.invalidate();
	}

	/**
	 * The horizon is at y = height. The travel path runs up to half a sun diameter below the
	 * scaled screen top, but is never shorter than two sun diameters. With height 400, scale 1 and
	 * top 0, path = max(120, 370) = 370, and elevation 20 with range 40, left unchanged by
	 * adaptation, gives y = 400 − 370·0.5 = 215.
	 */
	private float sunElevationToY(double elevation) {
		float screenheight = this.myHeight;

		float topY = myScreenTopY / getScale();
		float horizonY = screenheight;

		float topMargin = 2 * DEFAULT_SUN_DIAMETER;
		float movePath = Math.max(topMargin, horizonY - (topY + DEFAULT_SUN_DIAMETER / 2));

		double adaptedElevation = adaptPlanetElevationForScreen(elevation, mySunVerticalAngleRange);

		float y = horizonY - (float)(movePath * (adaptedElevation/((double)mySunVerticalAngleRange)));
		return y;
	}

	/**
	 * Expects an elevation already compressed by getMoonScreenElevation, which never exceeds the
	 * moon range, so the zenith maps to the top of the path.
	 */
	public float moonElevationToY(double elevation) {
		float screenheight = this.myHeight;

		float topY = myScreenTopY / getScale();
		float horizonY = screenheight;

		// the moon path is measured with the sun diameter
		float topMargin = 2 * DEFAULT_SUN_DIAMETER;
		float movePath = Math.max(topMargin, horizonY - (topY + DEFAULT_SUN_DIAMETER / 2));

		float y = horizonY - (float)(movePath * (elevation/ ((double)myMoonVerticalAngleRange)));
		return y;
	}

	public float getMoonDiameter() {
		double elevation = getMoonScreenElevation();
		return (Float)MoonDiameterInterpolator.instance.get((float)elevation);
	}

	public int createMoonDarkColor() {
		// Samples the sky gradient at the moon's own height.
		float y = this.moonElevationToY(getMoonScreenElevation());
		return getSkyColorForY(y);
	}

	/**
	 * y/height is clamped to 0..1 and scaled to a gradient position from 0 to 255; with height
	 * 400, y = 100 samples position 63.75. A zero height and a null color both yield 0xffffff.
	 */
	public int getSkyColorForY(float y) {
		  if (this.myHeight == 0) return 0xffffff;
		  float ratio =  y / this.myHeight;
		  if (ratio < 0) ratio = 0;
			  else if (ratio > 1) ratio = 1;
		  ratio = 255 * ratio;
		  ArrayList<GradientStop> g = this.getGradient();
		  AlphaColor c = GradientUtil.findColor(g, ratio, myTempAlphaColor);
		  if (c == null) {
			  Logger.logSevere("alphaColor is null");
			  return 0xffffff;
		  }
		  return c.color;
	}

	public void setSunVerticalAngleRange (float angle) {
		// The range divides elevations in sunElevationToY, so values outside 1..90 are logged and
		// the old range is kept.
		if (angle < 1 || angle > 90) {
			Logger.logSevere("SkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + angle);
			return;
		}
		this.mySunVerticalAngleRange = angle;
	}

	/**
	 * Clamps an exponential curve to 0..1: y = 0 gives about 0.037 and y = 1 about 1.0.
	 */
	public static float getSunCoverAlpha (float y) {
		return Math.min(1, Math.max(0, 0.045529f*(float)Math.exp(3.2894*(double)y - 0.2)));
	}

	public static ArrayList<GradientStop> getOvercastGradient () {
		initStatic();
		return OVERCAST_GRADIENT;
	}

	public void setScale(float value) {
		if (myScale == value) return;
		myScale = value;
		requestDelta().size = true;
	}

	public float getScale () {
		return myScale;
	}

	/**
	 * Lazily builds the shared two-stop overcast gradient, with the top color at position 0 and
	 * the bottom color at 255.
	 */
	private static ArrayList<GradientStop> initStatic () {
		if (OVERCAST_GRADIENT == null) {
			ArrayList<GradientStop> delta = new ArrayList<GradientStop>();
			delta.add(new GradientStop(TOP_OVERCAST_COLOR, 0));
			delta.add(new GradientStop(BOTTOM_OVERCAST_COLOR, 255));
			OVERCAST_GRADIENT = delta;
		}
		return OVERCAST_GRADIENT;
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}


	private EventListener onStageModelChange = new EventListener() {
		@Override
        public void onEvent(Event e) {
			// One pending delta may collect several stage events, and only the latest stage delta
			// is kept on it.
			YoStageModelDelta stageDelta = (YoStageModelDelta)((ObjectEvent)e).payload;
			SkyModelDelta delta = requestDelta();
			delta.stageDelta = stageDelta;
			// The gradient is keyed by sun elevation, so a full or astro change drops the cache.
			if (stageDelta.all || (stageDelta.momentModelDelta != null && stageDelta.momentModelDelta.astro)) {
				myGradient = null;
			}

			// Because mist is mixed into the cached gradient, weather or air changes both flag the
			// mist and drop the cache.
			if (stageDelta.weather || stageDelta.air) {
				delta.mist = true;
				myGradient = null;
			}

			// The noon elevation is recomputed on a full change, a new day, a full moment change,
			// or a location reset or switch.
			if (stageDelta.all || stageDelta.day) {
				updateMaxSunElevation();
			}
			else if (stageDelta.momentModelDelta != null) {
				if (stageDelta.momentModelDelta.all) {
					updateMaxSunElevation();
				}
				else if (stageDelta.momentModelDelta.location != null && (stageDelta.momentModelDelta.location.all || stageDelta.momentModelDelta.location.switched )) {
					updateMaxSunElevation();
				}
			}
		}
	};




	public SkyMistCover getMistCover() {
		return this.myMistCover;
	}

	void invalidateMist() {
		this.requestDelta().mist = true;
	}


	/**
	 * Dispatches any pending delta at once through the deferred task instead of waiting for its
	 * schedule.
	 */
	public void apply () {
		myValidateAction.runNow();
	}


	/**
	 * Every call schedules validation, even when the delta already exists, so flags set on the
	 * returned object are sent together.
	 */
	public SkyModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new SkyModelDelta();
		}
		myValidateAction.schedule();
		return myDelta;
	}
	
	private Runnable validate = new Runnable() {
		public void run() {
			if (myDelta == null) return;
			ObjectEvent e = new ObjectEvent("change", myDelta);
			// Cleared before dispatch, so a listener that calls requestDelta starts a fresh delta
			// instead of changing the one being delivered.
			myDelta = null;
			onChange.dispatch(e);
		}
	};

	public void setScreenTopY(float value) {
		if (myScreenTopY == value) return;
		myScreenTopY = value;
		requestDelta().size = true;
		
	}

	/**
	 * Records no delta; the new width is used by the next getSunPoint call.
	 */
	public void setSunAzimuthWidth(float value) {
		if (mySunAzimuthWidth  == value) return;
		mySunAzimuthWidth = value;
	}



}
