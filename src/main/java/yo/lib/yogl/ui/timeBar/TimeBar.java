/*
 * A horizontal control that maps one day of local time onto the track between its side margins and
 * lets touch drags, taps and D-pad keys move a Moment forward in time or back to live. Time,
 * weather and temperature layers plus a cursor are stacked in a content container; doLayout stacks
 * the layers from the bottom up and places the cursor at the x for the moment's hour. Listeners
 * added in doStageAdded are removed in doStageRemoved, and a one-minute timer refreshes the cursor
 * and layers. Any time at or before "now" sends the moment live instead of being set.
 */
package yo.lib.yogl.ui.timeBar;

import android.view.KeyEvent;

import rs.lib.ScreenInfo;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.KeyInputEvent;
import rs.lib.display.TouchInputEvent;
import rs.lib.display.DisplayObject2;
import rs.lib.time.Moment;
import rs.lib.time.MomentTicker;
import rs.lib.time.TimeUtils;
import rs.lib.util.DelayTimer;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.UiManager;
import rs.lib.view.box.ActorSizer;
import rs.lib.texture.TextureAtlas;

import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends Control {
	/**
	 * The first key press (repeat count 0) steps by KEY_PRESS_DELTA_MS; auto-repeated presses step
	 * by KEY_SCROLL_DELTA_MS.
	 */
	private static final long KEY_PRESS_DELTA_MS = 1800000; // 30 minutes
	private static final long KEY_SCROLL_DELTA_MS = 3600000; // 60 minutes
	/**
	 * "Now" in the moment's time zone, captured once per touch gesture; drag or tap results not
	 * later than this make the moment go live.
	 */
	private long myCurrentTime;
	private MomentTicker myDateChangeMonitor;
	/**
	 * Local time under the touch-down point, recomputed from the same point when a horizontal drag
	 * starts.
	 */
	private long myDragStartLocalMs;
	private Point2 myDragStartPoint;
	private Button2 myLimitedButton;
	private DisplayObject mySkin;
	private EventListener onMotionSignal = new EventListener() {
		public void onEvent(Event event) {
			TouchInputEvent touchEvent = (TouchInputEvent)event;
			// The flag is read before this event is handled, so the down event and any moves
			// before a horizontal drag starts are consumed, while moves and the up event of an
			// active drag are not.
			if(!myIsDragged) touchEvent.consumed = true;
			if(touchEvent.isDown()) {
				onTouchBegan(touchEvent);
			}
			else if(touchEvent.isMove()) {
				onMove(touchEvent);
			}
			else if(touchEvent.isUp()) {
				onTouchEnd(touchEvent);
			}
		}
	};
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event event) {
			updateColor();
		}
	};
	
	/**
	 * Fired every 60000 ms by myLiveMinuteTimer, so the cursor and layers follow the clock.
	 */
	private EventListener onMinuteTick = new EventListener() {
		public void onEvent(Event event) {
			updateCursor();
			myWeatherLayer.invalidate();
			myTemperatureLayer.invalidate();
			invalidateAll();
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		public void onEvent(Event event) {
			
			myTimeLayer.invalidateLiveMark();
			updateCursor();
		}
	};
	
	private EventListener onDateChange = new EventListener() {
		public void onEvent(Event event) {
			updateCursor();
			myTemperatureLayer.invalidate();
			myWeatherLayer.invalidate();
			myMoment.invalidateDayCache();
		}
	}; 
	
	/**
	 * The refresh is posted to the thread controller instead of running inside the TimeUtils
	 * signal dispatch.
	 */
	private EventListener onDebugGmtChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			getThreadController().post(new Runnable() {
				
				@Override
				public void run() {
					myMoment.invalidateDayCache();
					updateCursor();
					myTimeLayer.invalidateLiveMark();
				}
			});
		}
	};
	private EventListener onKey = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			KeyInputEvent keyEvent = (KeyInputEvent)event;
			int keyCode =  keyEvent.getKeyEvent().getKeyCode();
			
			int action = keyEvent.getKeyEvent().getAction();
			// Key-up is ignored so that each press or repeat moves the moment once.
			if(action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) return;
			
			// Only left and right are marked handled; every other key is left for other listeners.
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				onLeft(keyEvent);
				keyEvent.handled = true;
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				onRight(keyEvent);
				keyEvent.handled = true;
			}
		}
	};
	public float gap = 8;
	private float myLight = -1;
	/**
	 * Horizontal inset in pixels on each side; the track width used for time mapping is the width
	 * minus twice this value.
	 */
	public float sideMargin = 50;
	private boolean myIsDragged = false;
	private boolean myIsVerticalDragged = false;
	private int myLimitedDayCount = -1; // no limit
	private boolean myIsFocusKeyListened = false;
	private Location myLocation;
	private MomentModel myMomentModel;
	private Moment myMoment;
	private DelayTimer myLiveMinuteTimer;
	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myContent;
	private TimeLayer myTimeLayer;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;
	private TimeBarCursor myCursor;
	public Signal onDragFinish;
	
	public TimeBar(Location location, MomentModel momentModel) {
		name = "TimeBar";
		supportsRtl = true;
		myLocation = location;
		myMomentModel = momentModel;
		myMoment = new Moment();
		setInteractive(true);
		setFocusable(true);
		myLiveMinuteTimer = new DelayTimer(60000);
		myLiveMinuteTimer.onTick.addListener(onMinuteTick);
		myContentContainer = new DisplayObjectContainer();
		myContent = new DisplayObjectContainer();
		myContentContainer.addChild(myContent);
		addChild(myContentContainer);
		myTimeLayer = new TimeLayer(this);
		myContent.addChild(myTimeLayer);
		myWeatherLayer = new WeatherLayer(this);
		myContent.addChild(myWeatherLayer);
		myTemperatureLayer = new TemperatureLayer(this);
		myContent.addChild(myTemperatureLayer);
		myCursor = new TimeBarCursor(this);
		myContent.addChild(myCursor);
		// validateMinuteTimer starts the minute timer only if the moment is live at construction.
		startTouchListening();
		validateMinuteTimer();
		onDragFinish = new Signal();
	}
	
	/**
	 * Listeners are removed and the timer stopped before the fields are nulled.
	 */
	@Override
	protected void doDispose() {
		myCursor.dispose();
		myCursor = null;
		myLiveMinuteTimer.onTick.removeListener(onMinuteTick);
		myLiveMinuteTimer.stop();
		myLiveMinuteTimer = null;
		stopTouchListening();
		myMoment = null;
		myLocation = null;
	}	
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onInvalidated.addListener(onSchemeChange);
		// A new ticker is created on each stage attachment and disposed in doStageRemoved; its
		// ticks run onDateChange.
		myDateChangeMonitor = new MomentTicker(myMoment);
		myDateChangeMonitor.onTick.addListener(onDateChange);
		myMoment.onChange.addListener(onMomentChange);
		// The debug listener is added and removed under the same Logger.debugEnabled check.
		if(Logger.debugEnabled) TimeUtils.onChange.addListener(onDebugGmtChange);
		updateFocusKeyListener();
		updateColor();
	}	
	
	@Override
	protected void doStageRemoved() {
		stage.getUiManager().onInvalidated.removeListener(onSchemeChange);
		if(myIsFocusKeyListened) {
			stage.keySignal.removeListener(onKey);
			myIsFocusKeyListened = false;
		}
		myDateChangeMonitor.onTick.removeListener(onDateChange);
		myDateChangeMonitor.dispose();
		myDateChangeMonitor = null;
		myMoment.onChange.removeListener(onMomentChange);
		if(Logger.debugEnabled) TimeUtils.onChange.removeListener(onDebugGmtChange);
		super.doStageRemoved();
	}
	
	public void startTouchListening() {
		onMotion.addListener(onMotionSignal);
	}
	
	public void stopTouchListening() {
		onMotion.removeListener(onMotionSignal);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		float scale = stage.getUiManager().qualityScale;
		
		// Nothing is repositioned unless the size or the whole control was invalidated.
		if(!myIsAllInvalid && !myIsSizeInvalid) return;
		
		if(mySkin != null) {
			ActorSizer.setSize(mySkin, getWidth(), getHeight());
		}
		
		// Example: with qualityScale 1.5 this is 3 px; the weather layer is moved down by it and
		// the temperature layer overlaps the time layer by the same amount.
		float cursorVerticalOffset = 2 * scale;;
		boolean isPhone = ScreenInfo.isPhone;

		// The weather layer spans only the track between the margins; the time and temperature
		// layers span the full width.
		myWeatherLayer.setWidth(getWidth() - sideMargin * 2);
		myWeatherLayer.validate();
		
		myWeatherLayer.setX((float)Math.floor(sideMargin));
		myWeatherLayer.setY((float)Math.floor(cursorVerticalOffset));
	
		float weatherHeight = myWeatherLayer.getHeight();
		
		myTimeLayer.setWidth(getWidth());
		myTimeLayer.validate();
		myTimeLayer.setX(0);
		// The time layer is anchored to the bottom edge and the temperature layer is stacked
		// directly above it.
		myTimeLayer.setY((float)Math.floor(getHeight() - myTimeLayer.getHeight()));

		myTemperatureLayer.setWidth(getWidth());
		myTemperatureLayer.apply();
		myTemperatureLayer.setX(0);
		myTemperatureLayer.setY((float)Math.floor(myTimeLayer.getY() - myTemperatureLayer.getHeight() + cursorVerticalOffset));
		
		// the lock button is shown when the moment is too far ahead of now
		long localTime = myMoment.getCurrentLocalTime();
		long now = TimeUtils.getNowInZone(myMoment.getTimeZone());
		boolean isLimited = false;
		// With myLimitedDayCount at -1 no limit check is made and the button stays hidden.
		if(myLimitedDayCount != -1) {
			isLimited = TimeUtils.daysBetween(localTime, now) >= myLimitedDayCount;
		}
		
		if(isLimited) {
			// The button is created on first need and then kept; later layouts only toggle its
			// visibility.
			if(myLimitedButton == null) {
				myLimitedButton = createLimitedButton();
				addChild(myLimitedButton);
			}
		
			myLimitedButton.validate();
			myLimitedButton.setX(getWidth() / 2 - myLimitedButton.getWidth() / 2);
			// Centred horizontally, and vertically midway between the top of the bar and the
			// bottom of the temperature layer.
			myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2 - myLimitedButton.getHeight() / 2);
		}
		
		if(myLimitedButton != null) {
			myLimitedButton.setVisible(isLimited);
		}
		
		updateCursor();
	}	
	
	/**
	 * The cursor's pivot is its centre, so these coordinates place its centre at the time's x on
	 * the time layer's vertical midline.
	 */
	private void updateCursor() {
		myCursor.setLive(myMoment.isLive());
		myCursor.validate();
		float x = getXForTime(myMoment.getCurrentLocalTime());
		myCursor.setX((float)Math.floor(x));
		myCursor.setY((float)Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight() / 2));
	}
	
	private Button2 createLimitedButton() {
		float scale = stage.getUiManager().qualityScale;
		Button2 button = new Button2();
		// The button is a non-interactive label with a faded lock icon.
		button.setAllowInteraction(false);
		button.name = "yo-transparent-button";
		button.ensureLabel().setText(RsLocale.localize("MomentWeather forecast is limited"));
		TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
		DisplayObject2 icon = new DisplayObject2(atlas.createTextureRegion("lock"));
		icon.setAlpha(0.2f);
		button.setIcon(icon);
		button.setGap(5 * scale);
		button.setAlign(Button2.alignRight);
		return button;
	}

	/**
	 * Maps the touch-down x to a time in the moment's current day: dayStart + startX / trackWidth
	 * days. Example: width 1100 and margin 50 give a 1000 px track; a touch at x=300 gives startX
	 * 250, a quarter day, 6 h after dayStart; in RTL startX is 1050-300=750, i.e. 18 h.
	 */
	private void onTouchBegan(TouchInputEvent touchEvent) {
		
		boolean isRtl = supportsRtl && RsLocale.isRtl;
		myIsDragged = false;
		myIsVerticalDragged = false;
		
		Point2 localPoint = new Point2(touchEvent.getX(), touchEvent.getY());
		ActorSizer.globalToLocal(this, localPoint, localPoint);
		myDragStartPoint = localPoint;
		myCurrentTime  = TimeUtils.getNowInZone(getMoment().getTimeZone());
		
		float trackWidth = getWidth() - sideMargin * 2;
		long dayStart = TimeUtils.floorToDay(getMoment().getCurrentLocalTime());
		float startX = myDragStartPoint.x - sideMargin;
		if(isRtl) {
			startX = (getWidth() - sideMargin) - myDragStartPoint.x;
		}
		myDragStartLocalMs = dayStart + (long)(startX * 86400000f / trackWidth); 
	}

	private void onMove(TouchInputEvent touchEvent) {
		
		boolean isRtl = supportsRtl && RsLocale.isRtl;
		int sign = isRtl ? -1 : 1;
		
		Point2 localPoint = new Point2(touchEvent.getX(), touchEvent.getY());
		ActorSizer.globalToLocal(this, localPoint, localPoint);
		// A move without a preceding touch-down is ignored.
		if(myDragStartPoint == null) return;
		
		float dx = localPoint.x - myDragStartPoint.x;
		float dy = localPoint.y - myDragStartPoint.y;
		// Vertical motion past the touch slop before a horizontal drag has started locks out
		// horizontal dragging for the rest of the gesture.
		if(!myIsDragged && Math.abs(dy) > ScreenInfo.touchSlop) {
			myIsVerticalDragged = true;
		}
		
		float trackWidth = getWidth() - sideMargin * 2;
		// The horizontal drag starts only once dx exceeds the touch slop; the start time is then
		// recomputed from the moment's current day.
		if(!myIsDragged && !myIsVerticalDragged && Math.abs(dx) > ScreenInfo.touchSlop) {
			myIsDragged = true;
			long dayStart = TimeUtils.floorToDay(getMoment().getCurrentLocalTime());
			float startX = myDragStartPoint.x - sideMargin;
			if(isRtl) {
				startX = (getWidth() - sideMargin) - myDragStartPoint.x;
			}
			myDragStartLocalMs = dayStart + (long)(startX * 86400000f / trackWidth); 
		}
		if(!myIsDragged) return;
		
		// dx becomes milliseconds as a fraction of a day; example: dx 100 on a 1000 px track is
		// 0.1 day, 8640000 ms (2.4 h); in RTL the sign flips so dragging left moves forward.
		long localTime = myDragStartLocalMs + (long)(sign * dx / trackWidth * 86400000f);
		
		if(localTime > myCurrentTime) {
			getMoment().setLocalTimeMs(localTime);
		}
		else {
			getMoment().goLive();
		}
		// The explicit dispatch triggers onMomentChange, which repositions the cursor.
		getMoment().dispatchChange();
	}
	
	private void onTouchEnd(TouchInputEvent touchEvent) {
		boolean isRtl = supportsRtl && RsLocale.isRtl;
		int sign = isRtl ? -1 : 1;

		if(myDragStartPoint == null) return;
		
		Point2 localPoint = new Point2(touchEvent.getX(), touchEvent.getY());
		ActorSizer.globalToLocal(this, localPoint, localPoint);
	
		// With neither drag flag set the gesture is a tap: the moment goes to the time under the
		// touch-down point, shifted by any small offset between down and up.
		if(!myIsDragged && !myIsVerticalDragged) {
			float trackWidth = getWidth() - sideMargin * 2;
			long timeDelta  = (long)(sign * (localPoint.x - myDragStartPoint.x) / trackWidth * 86400000f);
			
			long localTime = myDragStartLocalMs + timeDelta;
			if(localTime > myCurrentTime) {
				getMoment().setLocalTimeMs(localTime);
			}
			else {
				getMoment().goLive();
			}
			getMoment().dispatchChange();
		}
		
		// State is cleared and onDragFinish fires for every gesture that had a touch-down, whether
		// tap, drag or vertical swipe.
		myIsDragged = false;
		myIsVerticalDragged = false;
		myDragStartPoint = null;
		onDragFinish.dispatch(null);
	}
	
	/**
	 * Converts the hour of day to an x on the track. Example: hour 6 gives fraction 0.25; with
	 * width 1100 and margin 50 x = 50 + 1000*0.25 = 300, or 1050 - 250 = 800 in RTL.
	 */
	public float getXForTime(long timeUtc) {
		boolean isRtl = supportsRtl && RsLocale.isRtl;
		int sign = isRtl ? -1 : 1;
		float fraction = TimeUtils.getRealHour(timeUtc) / 24f;
		float x = sideMargin;
		if(isRtl) x = (getWidth() - sideMargin);
		x += sign * (getWidth() - sideMargin * 2) * fraction;
		return x;
	}

	private void validateMinuteTimer() {
		if(myMoment.isLive()) {
			myLiveMinuteTimer.start();
		}
		else {
			myLiveMinuteTimer.stop();
		}
	}

	public void setLight(int value) {
		if(myLight == value) return;
		myLight = value;
		updateColor();
	}

	/**
	 * Does nothing before the bar is on stage; the time labels switch to white at full alpha while
	 * focus is anywhere inside the bar.
	 */
	private void updateColor() {
		
		if(stage == null) return;
		UiManager sm = stage.getUiManager();
		int c = sm.getInt("minorColor");
		float alpha = sm.getFloat("alpha");
		
		myTemperatureLayer.setColor(c);
		myTemperatureLayer.setAlpha(alpha);
		
		myWeatherLayer.setColor(0xffffff);
		myWeatherLayer.setAlpha(alpha);
		
		DisplayObject labelContainer = myTimeLayer.getLabelsContainer();
		c = isFocusPartOfMe() ? 0xffffff : c;
		alpha = isFocusPartOfMe() ? 1 : alpha;
		labelContainer.setColor(c);
		labelContainer.setAlpha(alpha);
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	
	public MomentModel getMomentModel() {
		return myMomentModel;
	}
	
	/**
	 * The skin is inserted at index 0 so it draws behind the layers and cursor; doLayout stretches
	 * it to the bar's size.
	 */
	public void setSkin(DisplayObject value) {
		if(mySkin == value) return;
		if(mySkin != null) {
			myContent.removeChild(mySkin);
		}
		mySkin = value;
		if(mySkin != null) {
			myContent.addChildAt(mySkin, 0);
		}
	}

	/**
	 * Invalidating makes the next doLayout re-check whether the lock button is shown.
	 */
	public void setLimitedDayCount(int value) {
		if(myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		invalidate();
	}

	public int getLimitedDayCount() {
		return myLimitedDayCount;
	}

	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}

	public WeatherLayer getWeatherLayer() {
		return myWeatherLayer;
	}
	
	public TimeBarCursor getCursor() {
		return myCursor;
	}
	
	/**
	 * Steps back 30 min, or 60 min on repeats. If the result is at or before now, a first press on
	 * an already live moment is passed to the focus manager; otherwise the moment goes live.
	 * Example: live at 12:00, press left, 11:30 is not after now, so the key is forwarded.
	 */
	private void onLeft(KeyInputEvent keyEvent) {
		long now = TimeUtils.getNowInZone(myMoment.getTimeZone());
		long delta = keyEvent.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long localTime = myMoment.getLocalTimeMs();
		localTime -= delta;
		if(localTime <= now) {
			if(myMoment.isLive() && keyEvent.getKeyEvent().getRepeatCount() == 0) {
				stage.getUiManager().getFocusManager().handleKeyEvent(keyEvent);
			}
			else {
				myMoment.goLive();
			}
		}
		else myMoment.setLocalTimeMs(localTime);
	}

	/**
	 * Stepping right has no upper bound; the day limit only affects whether the lock button is
	 * shown.
	 */
	private void onRight(KeyInputEvent keyEvent) {
		long delta = keyEvent.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long localTime = myMoment.getLocalTimeMs();
		localTime += delta;
		myMoment.setLocalTimeMs(localTime);
	}
	
	/**
	 * Focus changes are passed to the cursor, whose setFocused calls back afterCursorFocused to
	 * update the key listener, labels and colours.
	 */
	@Override
	public void setFocused(boolean value) {
		if(myIsFocused == value) return;
		myCursor.setFocused(value);
		myTimeLayer.invalidate();
		updateFocusKeyListener();
	}
	
	public void afterCursorFocused(boolean value) {
		updateFocusKeyListener();
		myTimeLayer.invalidate();
		updateColor();
	}
	
	/**
	 * The key listener is added or removed only when the focus state changes, so it is never
	 * registered twice; doStageRemoved also clears it.
	 */
	private void updateFocusKeyListener() {
		if(stage == null) return;
		boolean value = isFocusPartOfMe();
		if(myIsFocusKeyListened == value) return;
		myIsFocusKeyListened = value;
		if(myIsFocusKeyListened) stage.keySignal.addListener(onKey);
		else stage.keySignal.removeListener(onKey);
	}
	
}
