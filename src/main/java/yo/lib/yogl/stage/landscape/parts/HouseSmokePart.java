/*
 * Draws chimney smoke that runs only during randomised fire periods of the local day. doStart
 * builds the on/off schedule, a LocalTimeMonitor set to the stage moment and the Smoke effect.
 * Attaching adds the smoke to the content container and listens for schedule changes. Wind,
 * temperature and light from the stage model feed the smoke, and validateLife starts or stops it
 * whenever play, schedule or weather changes.
 */
package yo.lib.yogl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.effects.smoke.Smoke;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class HouseSmokePart extends LandscapePart {
	public static boolean DEBUG = false;
	
	/** default smoke temperature */
	private static final float DEFAULT_TEMPERATURE = 10;
	/** smoke age in ms on start */
	private static final float START_AGE_MS = 5 * 60 * 1000;
		
	private LocalTimeMonitor myFireMonitor;
	private List<LocalTimeMonitorEvent> myEvents;
	private float myX = 0;
	private float myY = 0;
	private float myDistance = 1000;
	private boolean mySmoothSwitch = true;
	private Smoke mySmoke;
	
	public HouseSmokePart(float distance) {
		this(distance, "smoke");
	}

	public HouseSmokePart(float distance, String name) {
		super(name);
		myDistance = distance;
	}

	@Override
	protected void doStart() {
		// A schedule passed to setEvents before start is kept; a random one is made only when none
		// was given.
		if(myEvents == null) randomiseEvents();
		myFireMonitor = new LocalTimeMonitor();
		myFireMonitor.setStates(myEvents);
		myFireMonitor.setMoment(getLandscape().getStageModel().momentModel.moment);
		
		TextureRegion[] atlasTextures = myLandscape.getYoStage().getTextureController().landscapeShareTask.getSpriteTree().getTextures("Puff2");
		
		Smoke smoke = new Smoke();
		smoke.setPuffTextures(atlasTextures);
		smoke.rotationEnabled = false;
		smoke.setDensityFactor(1);
		
		// The stored coordinates are multiplied by the vector scale here.
		smoke.setX(myX * getVectorScale());
		smoke.setY(myY * getVectorScale());
		
		mySmoke = smoke;
	}

	@Override
	protected void doDispose() {
		// The monitor and the smoke exist only after doStart, so a part that never started has
		// nothing to release.
		if(!myIsStarted) return;
		
		myFireMonitor.dispose();
		mySmoke.dispose();
		mySmoke = null;
	}

	@Override
	protected void doAttach() {
		getContentContainer().addChild(mySmoke);
		
		myFireMonitor.onChange.addEventListener(onFireChange);
		update();
	}

	@Override
	protected void doDetach() {
		getContentContainer().removeChild(mySmoke);
		myFireMonitor.onChange.removeEventListener(onFireChange);
	}

	@Override
	protected void doPlay(boolean b) {
		validateLife();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		float wind = stageModel.getWindSpeed2d();
		if(d.all || d.weather){
			update();
		}
		else if(d.light){
			updateLight();
		}
	}
	
	private float getWindSpeed() {
		float value = stageModel.getWindSpeed2d();
		// A NaN wind reading counts as no wind.
		return Float.isNaN(value) ? 0 : value;
	}

	private float getTemperature() {
		float value = stageModel.getWeather().temperature.value;
		// A NaN temperature falls back to DEFAULT_TEMPERATURE.
		return Float.isNaN(value) ? DEFAULT_TEMPERATURE : value;
	}	


	private void update() {
		float windSpeed = getWindSpeed();
		float temperature = getTemperature();
		mySmoke.setTemperature(temperature);
		updateLight();
		// The smoke gets a new wind speed only when it differs from the one it already has.
		if (mySmoke.getWindSpeed() != windSpeed) {
			mySmoke.setWindSpeed(windSpeed);
			mySmoke.isPlay();
		}
		validateLife();
	}
	
	private void updateLight() {
		YoStageModel sm = stageModel;
		float[] cache = mySmoke.requestColorTransform();
		sm.findColorTransform(cache, myDistance);
		mySmoke.applyColorTransform();
	}

	private void validateLife() {
		boolean value = checkLife();
		// Acts only on a change: stopping clears the existing puffs, and starting calls saturate
		// before play is switched on.
		if(mySmoke.isPlay() == value) return;
		if(!value) {
			mySmoke.clearPuffs();
		}
		if(value) {
			mySmoke.saturate();
		}
		mySmoke.setPlay(value);
	}

	private boolean checkLife() {
		// && binds tighter than ||, so this reads (playing and state "on") or DEBUG or
		// Logger.traceGl; either flag keeps the smoke running even when paused or off schedule.
		return isPlay() && CoreUtil.equalsNullSafe(myFireMonitor.getCurrentStateName(), "on") || DEBUG || Logger.traceGl;
	}

	private EventListener onFireChange = new EventListener() {
		public void onEvent(Event event) {
			validateLife();
		}
	};

	private void randomiseEvents() {
		myEvents = new ArrayList<LocalTimeMonitorEvent>();
		// Three windows, each "on" time drawn from a range and its "off" time from 0.5 after it up
		// to a limit: for t1 = 8 the off time lies between 8.5 and 10; the later windows use 13 to
		// 15 with off up to 16, and 17 to 21 with off up to 23.
		float t1 = RandomUtil.randomFloat(7, 9);
		float t2 = RandomUtil.randomFloat(t1 + 0.5f, 10);
		myEvents.add(new LocalTimeMonitorEvent(t1, "on"));
		myEvents.add(new LocalTimeMonitorEvent(t2, "off"));

		float t3 = RandomUtil.randomFloat(13, 15);
		float t4 = RandomUtil.randomFloat(t3 + 0.5f, 16);
		myEvents.add(new LocalTimeMonitorEvent(t3, "on"));
		myEvents.add(new LocalTimeMonitorEvent(t4, "off"));

		float t5 = RandomUtil.randomFloat(17, 21);
		float t6 = RandomUtil.randomFloat(t5 + 0.5f, 23);
		myEvents.add(new LocalTimeMonitorEvent(t5, "on"));
		myEvents.add(new LocalTimeMonitorEvent(t6, "off"));
	}
	
	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
		// Before attach only the stored values change, and doStart later applies them scaled;
		// while attached the smoke also moves at once to x and y as given.
		if(myIsAttached) {
			mySmoke.setX(x);
			mySmoke.setY(y);
		}
	}
	
	public void setEvents(List<LocalTimeMonitorEvent> events) {
		myEvents = events;
	}
		
	public Smoke getSmoke() {
		return mySmoke;
	}
}
