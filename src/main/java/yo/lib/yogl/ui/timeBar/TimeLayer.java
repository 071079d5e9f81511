/*
 * Draws the time-of-day scale on a time bar. It shows a background stripe, evenly spaced hour
 * labels covering 24 hours from now in the moment's time zone, and a narrow quad marking the
 * current time. Location, date-tick, time-format, one-minute-timer and scheme events only set
 * invalid flags, and doLayout rebuilds the labels or the live mark from those flags. layoutMarks
 * and updateLiveMark read the stripe's height, so both rely on setStripe having been called.
 * Labels are reused by the name "txt_" plus their index.
 */
package yo.lib.yogl.ui.timeBar;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.locale.RsLocale;
import rs.lib.time.MomentTicker;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.view.box.SizeableImage;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.UiManager;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends Control {
	private TimeBar myHost;
	private ColoredQuad myLiveMark;
	private DisplayObjectContainer myLabelsContainer;
	public FontStyle fontStyle;
	private SizeableImage myStripe;
	private EventListener onTimeFormatChange = new EventListener() { @Override public void onEvent(Event e) { TimeLayer.this.onTimeFormatChange(); } };
	private EventListener onSchemeChange = new EventListener() { @Override public void onEvent(Event e) {
		TimeLayer.this.onSchemeChange();		
	}};
	private EventListener onLocationChange = new EventListener() { @Override public void onEvent(Event e) {
		TimeLayer.this.onLocationChange(e);
	}};
	private EventListener onMinuteTick = new EventListener() { @Override public void onEvent(Event e) {
		TimeLayer.this.onMinuteTick();
	}};
	private EventListener onDateChange = new EventListener() { @Override public void onEvent(Event e) {
		TimeLayer.this.onDateChange();
	}};
	private DelayTimer myMinuteTimer;
	private MomentTicker myDateChangeMonitor;
	private boolean myIsLiveMarkInvalid = false;
	private int myLastNMarks = -1;
	
	public TimeLayer(TimeBar host) {
		myHost = host;
		name = "timeLayer";
		myLiveMark = new ColoredQuad();
		addChild(myLiveMark);
		myLabelsContainer = new DisplayObjectContainer();
		addChild(myLabelsContainer);
		
		myHost.getLocation().onChange.add(onLocationChange);
		
		myDateChangeMonitor = new MomentTicker(myHost.getMoment());
		myDateChangeMonitor.onTick.add(onDateChange);
		
		App.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		// Fires once every 60 000 ms, which is enough to move the live mark by one minute's worth.
		myMinuteTimer = new DelayTimer(60*1000L);
		myMinuteTimer.onTick.add(onMinuteTick);
		// The minute timer runs only while the moment is not paused, per the shown condition.
		validateMinuteTimer();
		invalidateLiveMark();		
	}

	@Override
	protected void doDispose() {
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.onTick.remove(onDateChange);
		myDateChangeMonitor.dispose();
		App.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		myMinuteTimer.onTick.remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onInvalidated.add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved() {
		stage.getUiManager().onInvalidated.remove(onSchemeChange);
		super.doStageRemoved();
	}
	
	private void onTimeFormatChange() {
		invalidateAll();
	}
	
	private void onSchemeChange() {
		updateColor();
	}
	
	private void onLocationChange(Event event) {
		ObjectEvent e = (ObjectEvent)event;
		LocationDelta delta = (LocationDelta)e.payload;
		if (delta.all) invalidateAll();
	}
	
	private void onMinuteTick() {
		invalidateLiveMark();
	}
	
	private void onDateChange() {
		invalidateAll();
	}

	
	@Override
	protected void doLayout() {
		// Labels depend only on size and on what a full invalidation covers (time format, date,
		// location). The live mark also has its own flag, set each minute.
		if (myIsAllInvalid || myIsSizeInvalid) layoutMarks();
		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) updateLiveMark();
		if (myStripe == null) return;
		updateColor();	
	}
	
	private void layoutMarks() {
		// Right-to-left only when the host opts in and the locale is RTL. dir then mirrors label
		// positions from the right margin.
		boolean rtl = myHost.supportsRtl && RsLocale.isRtl;
		int dir = rtl ? -1 : 1;
		long startTime = TimeUtils.getNowInZone(myHost.getMoment().getTimeZone());
		boolean isLive = myHost.getMoment().isLive();
		
		float t0 = System.currentTimeMillis();
		
		float qualityScale = stage.getUiManager().qualityScale; 
		// The stripe extends 40 scaled pixels past each side margin.
		float stripeOverdraw = 40 * qualityScale;
		
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - stripeOverdraw);
			myStripe.setY(0);
			myStripe.setSize(
					getWidth() - 2*myHost.sideMargin + stripeOverdraw *2, 
					(getHeight() - 0.5f * qualityScale)
			);
		}
		
		float x0 = myHost.sideMargin;
		if (rtl) x0 = getWidth() - myHost.sideMargin;
		float width = getWidth() - 2 * myHost.sideMargin;
				
		// Widths over 900 unscaled pixels get 8 intervals, otherwise 4. The increment adds the
		// closing label, giving 9 or 5 labels. For example, a width of 1000 at scale 1 gives 9
		// labels at hours 0, 3, 6, …, 24.
		int nMarks = width / qualityScale > 900 ? 8 : 4;
		++nMarks;
		long time = startTime;
		for (int i = 0; i < nMarks; ++i) {
			float r = i / (float)(nMarks - 1); 
			float hours = r * 24;
			String tfName = "txt_" + i;
			time = TimeUtils.getDateAt(time, hours);

			String timeStr;
			TimeFormat tf = App.getInstance().getTimeFormat();
			timeStr = tf.formatTime(time);
			
			// In 24-hour format the final label at exactly 24 hours is written as "24:00". In
			// 12-hour format, times from noon on get ":00" appended.
			if (tf.is24Hour()) {
				if (hours == 24) timeStr = "24:00";			
			} else {
				boolean is_am = TimeUtils.getHour(time) < 12;
				if (!is_am) timeStr += ":00";
			}
			
			// Labels are created on first use and found again by name on later layouts.
			TextField label = (TextField)myLabelsContainer.getChildByName(tfName);
			if (label == null) {
				label = new TextField(fontStyle);
				label.name = tfName;
				myLabelsContainer.addChild(label);
			}
			
			label.setText(timeStr);			
			label.setAlpha(0.9f);
			label.setVisible(true);
			
			// While live, a label less than one hour (3600000 ms) from the start time is hidden
			// so it does not collide with the live mark.
			boolean isWithinLiveMark = isLive && Math.abs(time - startTime) < 3600000L;
			label.setVisible(!isWithinLiveMark);
			
			float y = myStripe.getHeight() / 2 - label.getTextHeight() / 2;
			
			// Centres the label on its fraction of the width and floors it to a whole pixel. For
			// example, with width 800, x0 20 and r 0.5 the centre is 420, then half the text width
			// is subtracted.
			label.setX((float)Math.floor(r * dir * width + x0 - label.getTextWidth() / 2));
			label.setY((float)Math.floor(y));
		}
		
		// Hides labels left over from an earlier layout with more marks. Going from 9 to 5 hides
		// txt_5 to txt_8. On the first layout myLastNMarks is -1, so this loop does nothing.
		for (int i = nMarks, n = myLastNMarks; i < n; ++i) {
			String tfName = "txt_" + i;
			TextField label = (TextField)myLabelsContainer.getChildByName(tfName);
			label.setVisible(false);
		}

		myLastNMarks = nMarks;
		
		if (Logger.profilingEnabled) Logger.log("TimeLayer.doLayout() ms=" + (System.currentTimeMillis() - t0)); 
	}
	
	private void updateColor() {
		int color;
		float alpha;
		// While focus is inside the host, the stripe shows the scheme's focusColor fully opaque;
		// otherwise it is fully transparent white.
		if (myHost.isFocusPartOfMe()) {
			color = stage.getUiManager().getInt("focusColor");
			alpha = 1.0f;
		} else {
			color = 0xffffff;
			alpha = 0.0f;
		}
		
		myStripe.setColor(color);
		myStripe.setAlpha(alpha);
	}
	
	private void updateLiveMark() {
		long now = myHost.getMoment().getNow();
		long nowInZone = TimeUtils.getNowInZone(myHost.getMoment().getTimeZone());
		// The mark shows only when the moment's now falls on the same day as the real time in its
		// zone and the moment is not paused.
		boolean isLive = TimeUtils.daysBetween(nowInZone, now) == 0 && !myHost.getMoment().isPaused();
		myLiveMark.setVisible(isLive);
		
		if (isLive) {
			UiManager uiManager = stage.getUiManager();
			float qualityScale = uiManager.qualityScale;
			int color = uiManager.getInt("minorColor");
			float alpha = uiManager.getFloat("alpha");
			
			myLiveMark.setColor(color);
			myLiveMark.setAlpha(alpha);
		
			// The mark is centred on the host's x for the current zone time and spans the stripe's
			// full height.
			float x = myHost.getXForTime(nowInZone);
			myLiveMark.setX(x - myLiveMark.getWidth() / 2);
			myLiveMark.setY(0);
			myLiveMark.setWidth(6 * qualityScale);
			myLiveMark.setHeight(myStripe.getHeight());
		}
		
		
	}
	
	public void setStripe(SizeableImage value) {
		// Only the first stripe is accepted; later calls are logged and ignored.
		if (myStripe != null) {
			Logger.logSevere("stripe already set");
			return;
		}
		
		// Inserted at index 0 so the stripe is drawn behind the live mark and the labels.
		addChildAt(value, 0);
		myStripe = value;
		
		invalidateAll();		
	}
	
	private void validateMinuteTimer() {
		if (!myHost.getMoment().isPaused()) {
			myMinuteTimer.start();
		} else {
			myMinuteTimer.stop();
		}
	}
	
	/**
	 * Sets the flag that doLayout checks to reposition only the live mark.
	 */
	public void invalidateLiveMark() {
		myIsLiveMarkInvalid = true;
		invalidate();
	}
	
	public DisplayObjectContainer getLabelsContainer() {
		return myLabelsContainer;
	}
}
