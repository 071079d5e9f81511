/*
 * Shows a winter snowman that builds up piece by piece through December and blinks while awake.
 * Content exists only while attached, in winter, and while the new-year monitor shows it.
 * doCreateContent builds it and wires the blink timer, sleep monitor and visibility listener, and
 * doBeforeRemoveContent unhooks them. updateFrame picks how many pieces show, updateEyes follows
 * the sleep state, and validatePlay runs the blink timer only while playing and awake.
 */
package yo.lib.yogl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.Calendar;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.CalendarUtils;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.view.box.Track;
import rs.lib.texture.SpriteTree;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class SnowmanPart extends SpriteTreePart {
	public static boolean DEBUG = false;
	
	public float scale = 1;
	
	private Track myLeftEyePlayer;
	private Track myRightEyePlayer;
	private LocalTimeMonitor mySleepMonitor;
	/**
	 * Each tick starts a one-shot blink on both eyes and then schedules the next tick, so blinking
	 * continues until the timer is stopped.
	 */
	private EventListener tickBlink = new EventListener() {
		public void onEvent(Event event) {
			if(myLeftEyePlayer != null) {
				myLeftEyePlayer.gotoStart();
				// Plays the blink frames once, up to frame 11, where the eyes are closed; onBlinkEnd then
				// opens them again.
				myLeftEyePlayer.setEndFrame(11);
				myLeftEyePlayer.setPlaying(true);
				myLeftEyePlayer.setLooping(false);
	
				myRightEyePlayer.gotoStart();
				myRightEyePlayer.setEndFrame(11);
				myRightEyePlayer.setPlaying(true);
				myRightEyePlayer.setLooping(false);
			}
			
			scheduleNextBlink();
		}
	};
	
	/**
	 * When a blink track reaches its end frame, it returns to the first frame, which reopens the
	 * eye.
	 */
	private Track.Listener onBlinkEnd = new Track.Listener() {
		public void onEvent(Track track) {
			track.gotoStart();
		}
	};
	
	private DelayTimer myBlinkTimer = new DelayTimer(1000, 1);
	private EventListener onSleepChange = new EventListener() {
		public void onEvent(Event event) {
			updateEyes();
		}
	};
	/**
	 * The new-year monitor toggling the snowman reruns updateContent.
	 */
	private EventListener onSnowmanVisibleChange = new EventListener() {
		public void onEvent(Event event) {
			updateContent();
		}
	};

	public SnowmanPart(String groupName) {
		this(groupName, null);
	}

	public SnowmanPart(String groupName, String name) {
		super("stage/snowman", groupName, name);
		
		setDistance(20);
	}

	protected void doDispose() {
		if(mySleepMonitor != null) {
			mySleepMonitor.dispose();
			mySleepMonitor = null;
		}
		if(myLeftEyePlayer != null) {
			myLeftEyePlayer.dispose();
			myLeftEyePlayer = null;
		}
		if(myRightEyePlayer != null) {
			myRightEyePlayer.dispose();
			myRightEyePlayer = null;
		}
		super.doDispose();
	}

	protected void doPlay(boolean value) {
		validatePlay();
	}

	protected void doStageModelChange(YoStageModelDelta d){
		// A day change can alter the season or the December progress, so content and frame are
		// both redone; with no content, other changes are ignored.
		if(d.all || d.day) {
			updateContent();
			update();
		}
		else if(myContent == null) {
			return; 
		}
		else if(d.light) {
			updateLight();
		}
			
	}
	
	protected boolean doNeedContent() {
		return
			isAttached() &&
			stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER) &&
			stageModel.newYearMonitor.getShowSnoman();
	}

	protected DisplayObjectContainer doCreateContent(SpriteTree st) {
		st.getTexture().borderX = 2;
		DisplayObjectContainer content = (DisplayObjectContainer)st.createDisplayObject("Snowman");
		if(content == null) {
			Logger.log("SnowmanPart, content is null (Snowman dob not found in SpriteTree), season=" + stageModel.getDay().getSeasonId());
			return null;
		}
		
		// Switches to "sleep" at local time 20 and to "wake" at 9.
		mySleepMonitor = new LocalTimeMonitor(stageModel.moment);
		ArrayList<LocalTimeMonitorEvent> states = new ArrayList<LocalTimeMonitorEvent>();
		states.add(new LocalTimeMonitorEvent(20, "sleep"));
		states.add(new LocalTimeMonitorEvent(9, "wake"));
		mySleepMonitor.setStates(states);
		
		stageModel.newYearMonitor.onSnowmanVisibleChange.addEventListener(onSnowmanVisibleChange);
		content.setScaleX(scale);
		content.setScaleY(scale);

		myBlinkTimer.onTick.addEventListener(tickBlink);
		mySleepMonitor.onChange.addEventListener(onSleepChange);
		
		// extract eyes
		DisplayObjectContainer head = (DisplayObjectContainer)content.getChildByName("head");
		FrameAnimation leftEye = (FrameAnimation)head.getChildByName("leftEye");
		FrameAnimation rightEye = (FrameAnimation)head.getChildByName("rightEye");
		
		// Eye players exist only when a left eye is found, and later code checks myLeftEyePlayer
		// alone.
		if(leftEye != null) {
			// Example: Logger.minScale 1 gives interval 30 and 1000 / 30 = 33 fps in integer
			// arithmetic; minScale 0.5 gives interval 60 and 16 fps.
			int interval = (int) (30f / Logger.minScale);
			myLeftEyePlayer = new Track(leftEye);
			myLeftEyePlayer.setFps(1000 / interval);
			myLeftEyePlayer.listener = onBlinkEnd;
			
			myRightEyePlayer = new Track(rightEye);
			myRightEyePlayer.setFps(1000 / interval);
			myRightEyePlayer.listener = onBlinkEnd;
		}
		
		return content;
	}

	protected void doAfterAddContent() {
		update();
	}

	protected void doBeforeRemoveContent() {
		myBlinkTimer.onTick.removeEventListener(tickBlink);
		myBlinkTimer.stop();
		
		mySleepMonitor.onChange.removeEventListener(onSleepChange);

		stageModel.newYearMonitor.onSnowmanVisibleChange.removeEventListener(onSnowmanVisibleChange);
	}

	private void scheduleNextBlink() {
		long interval = (long)RandomUtil.randomFloat(1500, 4000);
		myBlinkTimer.setDelay(interval);
		// Cancelling before start makes the new random delay, between 1500 and 4000, replace any
		// pending tick.
		myBlinkTimer.cancel();
		myBlinkTimer.start();
	}

	private void update() {
		if(myContent == null) return;
		
		updateFrame();
		updateLight();
		validatePlay();
	}
	
	private void updateFrame() {
		// Outside December all seven stages show.
		int n = 7;
		
		long now = stageModel.moment.getLocalTime();
		int month = TimeUtils.getMonth(now);
		if(month + 1 == 12) {
			// December
			Calendar c = CalendarUtils.getThreadCalendar();
			c.set(Calendar.MONTH, Calendar.DECEMBER);
			c.set(Calendar.DAY_OF_MONTH, 24);
			if(DEBUG || Logger.traceGl) {
				c = CalendarUtils.getThreadCalendar();
				c.set(Calendar.MONTH, Calendar.DECEMBER);
				c.set(Calendar.DAY_OF_MONTH, 24);
			}
			
			// The target day is December 24 on the thread calendar, and the base is six days
			// before it; n is the day count between now and that base plus one, so a count of 0
			// gives 1 and a count of 6 gives 7.
			long nadir = c.getTimeInMillis();
			nadir -= 6L * 24 * 60 * 60 * 1000;
			n = (int)TimeUtils.daysBetween(now, nadir) + 1;
		}
		
		// Clamped to 1 through 7; DEBUG always shows the finished snowman.
		n = Math.min(7, Math.max(1, (DEBUG ? 7 : n)));
		
		DisplayObjectContainer head = (DisplayObjectContainer)myContent.getChildByName("head");
		// Stage 1 shows only what these toggles leave visible; 2 adds button2, 3 the head and
		// button1, 4 button3, 5 the eyes, smile and hands, 6 the nose and 7 the hat.
		myContent.getChildByName("button2").setVisible(n >= 2);
		head.setVisible(n >= 3);
		myContent.getChildByName("button1").setVisible(n >= 3);
		myContent.getChildByName("button3").setVisible(n >= 4);
		head.getChildByName("leftEye").setVisible(n >= 5);
		head.getChildByName("rightEye").setVisible(n >= 5);
		head.getChildByName("smile").setVisible(n >= 5);
		myContent.getChildByName("leftHand").setVisible(n >= 5);
		myContent.getChildByName("rightHand").setVisible(n >= 5);
		head.getChildByName("nose").setVisible(n >= 6);
		myContent.getChildByName("hat").setVisible(n >= 7);
		
		updateEyes();
	}
	
	private void updateEyes() {
		boolean sleeping = CoreUtil.equalsNullSafe(mySleepMonitor.getCurrentStateName(), "sleep");
		// Without eye players there is nothing to blink, so the timer is stopped.
		if(myLeftEyePlayer == null){
			myBlinkTimer.stop();
			return;
		}
		else if(sleeping) {
			// Frame 11 is the closed-eye frame of the blink, held while asleep.
			myLeftEyePlayer.getAnimation().gotoFrame(11);
			myLeftEyePlayer.setPlaying(false);
			myRightEyePlayer.getAnimation().gotoFrame(11);
			myRightEyePlayer.setPlaying(false);
			myBlinkTimer.stop();
		}
		else {
			myLeftEyePlayer.gotoStart();
			myRightEyePlayer.gotoStart();
			if(!myBlinkTimer.isRunning()) myBlinkTimer.start();
		}
	}
	
	private void updateLight() {
		if(myContent == null) return;
		
		setDistanceColorTransform(myContent, myDistance, "snow");
		
		
	}

	private void validatePlay() {
		if(myContent == null) return;
		boolean sleep = CoreUtil.equalsNullSafe(mySleepMonitor.getCurrentStateName(), "sleep");
		
		// The blink timer runs only while the part plays and the snowman is not asleep.
		boolean value = isPlay() && myContent != null && !sleep;
		if(value) {
			myBlinkTimer.start();
		}
		else {
			myBlinkTimer.stop();
		}
	}
}
