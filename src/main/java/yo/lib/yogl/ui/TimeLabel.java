/*
 * Draws a clock from hour, colon, minute and optional am/pm text fields laid out around the colon.
 * update formats the moment's local time with the app's time format. validateTickTimer decides
 * whether a one-second timer drives refreshes, and updateColumn shows, hides or spins the colon
 * for the current second. A separate 16 ms timer turns the colon once per second during second 59.
 * Listeners for scheme, moment, time format and, in debug builds, time changes are added when
 * staged and removed when unstaged.
 */
package yo.lib.yogl.ui;

import java.util.Locale;
import java.util.Vector;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.view.box.ScaleParams;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.UiManager;
import rs.lib.util.DelayTimer;

public class TimeLabel extends Control {
	private Moment myMoment;
	private TextField myLeftTxt;
	private TextField myColumnTxt;
	private TextField myRightTxt;
	private TextField myAmpmTxt;
	
	public FontStyle fontStyle;
	public FontStyle ampmFontStyle;
	public boolean showAmpm = true;
	/**
	 * EXPAND reserves the am/pm width when centering the clock; APPEND centers on the full width
	 * and lets am/pm hang to the right.
	 */
	public int ampmStyle = AMPM_STYLE_EXPAND;
	
	private DelayTimer myTimer;
	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			update();
			validateTickTimer();
		}
		
	};
	
	private EventListener tickAnimate = new EventListener() {
	
		@Override
		public void onEvent(Event event) {
			// One full turn per second: 0.25 s after start gives a rotation of pi/2.
			float s = (System.currentTimeMillis() - myAnimateStartMs) / 1000.0f;
			myColumnTxt.setRotation((float)(s * 2 * Math.PI));
		}
		
	};
	private long myAnimateStartMs;
	
	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};
	
	private EventListener onDebugGmtChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable(){
				@Override
				public void run() {
					update();				
				}});
		}
		
	};
	
	private EventListener onMomentChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			update();
			validateTickTimer();
		}
		
	};
	
	private EventListener onSchemeChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateTextColor();
		}
		
	};
	private DelayTimer myTickTimer;
	private static boolean SHOW_DEBUG_QUAD = false;
	private ColoredQuad myDebugQuad;
	private boolean myAnimateColumn = true;
	
	public static int AMPM_STYLE_EXPAND = 0;
	public static int AMPM_STYLE_APPEND = 1;

	public TimeLabel(Moment moment)
	{
		super();
		
		myMoment = moment;
		// One-second tick for refreshing the clock and blinking the colon.
		myTickTimer = new DelayTimer(1000);
	}
	
	@Override
	protected void doInit() {
		if(SHOW_DEBUG_QUAD)
		{
			myDebugQuad = new ColoredQuad();
			myDebugQuad.setColor(0xffff0000);
			addChild(myDebugQuad);
		}
		
		TextField txt;
		txt = new TextField(fontStyle);
		addChild(txt);
		myLeftTxt = txt;
		
		txt = new TextField(fontStyle);
		addChild(txt);
		myColumnTxt = txt;
		myColumnTxt.setText(":");
		
		txt = new TextField(fontStyle);
		addChild(txt);
		myRightTxt = txt;
		
		txt = new TextField(ampmFontStyle);
		addChild(txt);
		myAmpmTxt = txt;
		
		// About 60 ticks a second for the colon spin; only updateColumn starts it.
		myTimer = new DelayTimer(16);
		myTimer.onTick.addListener(tickAnimate);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onInvalidated.addListener(onSchemeChange);
		myTickTimer.onTick.addListener(tick);
		myMoment.onChange.addListener(onMomentChange);
		App.getInstance().onTimeFormatChange.addListener(onTimeFormatChange);
		if(Logger.debugEnabled) TimeUtils.onChange.addListener(onDebugGmtChange);
		validateTickTimer();
		update();
	}

	@Override
	protected void doStageRemoved() {
		stage.getUiManager().onInvalidated.removeListener(onSchemeChange);
		// Both timers stop so no ticks reach the fields after leaving the stage.
		myTickTimer.stop();
		myTimer.stop();
		myTickTimer.onTick.removeListener(tick);
		myMoment.onChange.removeListener(onMomentChange);
		App.getInstance().onTimeFormatChange.removeListener(onTimeFormatChange);
		if(Logger.debugEnabled) TimeUtils.onChange.removeListener(onDebugGmtChange);
		super.doStageRemoved();
	}
	
	/**
	 * n is the second within the minute, 0 to 59; force keeps the colon shown regardless of n.
	 */
	private void updateColumn(int n, boolean force)
	{
		boolean colon;
		// hide the column on odd seconds unless forced
		if(n % 2 != 0 && !force)
		{
			colon = false;
		}
		else
		{
			colon = true;
		}
		
		// Visibility and rotation are reset each call so an earlier hide or spin does not carry
		// over.
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		
		myTimer.stop();
		
		if(!colon)
		{
			// spin the column during the last second of the minute
			if(n == 59)
			{
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			}
			else
			{
				myColumnTxt.setVisible(false);
			}
		}
	}
	
	private void validateTickTimer()
	{
		myTickTimer.stop();
		
		boolean timerNeeded = !myMoment.isLive();
		timerNeeded |= Logger.traceGl;
		// The timer runs only when the moment is live, GL tracing is off and column animation is
		// on; otherwise the colon is forced visible and no ticks occur.
		timerNeeded = !timerNeeded && myAnimateColumn;
		
		long time = myMoment.getCurrentLocalTime();
		// Second within the minute: 125300 ms gives 125300 % 60000 = 5300, so n = 5, an odd second
		// that hides the colon.
		int n = (int) Math.floor(time % 60000L / 1000L);
		updateColumn(n, !timerNeeded);
		if(!timerNeeded) return;
		
		myTickTimer.start();
	}
	
	public void update()
	{
		TimeFormat f = App.getInstance().getTimeFormat();	
		long momentLocalTime = myMoment.getLocalNow();
		myLeftTxt.setText(f.formatHour(momentLocalTime));
		
		// Minute of the hour from local milliseconds: 3723000 / 60000 = 62, and 62 % 60 = 2, shown
		// as "02".
		int minute = (int) Math.floor(momentLocalTime / 60000L) % 60;
		myRightTxt.setText(TimeUtils.padTwoDigits(minute));
		
		boolean ampmShown = false;
		if(showAmpm) {
			String ampm = f.formatAmPmOnly(momentLocalTime);
			// An empty string means the format has no am/pm marker, so the label is hidden.
			ampmShown = !"".equals(ampm);
			if(ampmShown) myAmpmTxt.setText(ampm.toLowerCase(Locale.getDefault()));
		}
		myAmpmTxt.setVisible(ampmShown);
		
		updateTextColor();
		
		invalidate();
		// Invalidating and then validating lays the fields out at once instead of waiting.
		validate();
	}

	private void updateTextColor()
	{
		UiManager uiManager = stage.getUiManager();
		int color = uiManager.getInt("color");
		
		// A color of -1 or a NaN alpha is treated as unset and leaves the current values.
		if(color != -1)
		{
			myLeftTxt.setColor(color);
			myColumnTxt.setColor(color);
			myRightTxt.setColor(color);
			myAmpmTxt.setColor(color);
		}
		float alpha = uiManager.getFloat("alpha");
		
		if(!Float.isNaN(alpha))
		{
			myLeftTxt.setAlpha(alpha);
			myColumnTxt.setAlpha(alpha);
			myRightTxt.setAlpha(alpha);
			myAmpmTxt.setAlpha(alpha);
		}
	}
	
	@Override
	protected void doLayout()
	{
		if(SHOW_DEBUG_QUAD)
		{
			myDebugQuad.setSize(200, getHeight());
		}
		
		if(stage == null) return;
		
		TextField columnTxt = myColumnTxt;
		float ampmWidth = (myAmpmTxt.isVisible() && ampmStyle == AMPM_STYLE_EXPAND) ? myAmpmTxt.getTextWidth() : 0;
		// Scale is the colon's height relative to 51; a height of 102 gives 2, so txtIdent is 8
		// and timeGap is 10.
		float qualityScale = columnTxt.getTextHeight()/51f;
		float txtIdent = 4 * qualityScale;
		
		float columnWidth = columnTxt.getTextWidth();
		float timeGap = 5 * qualityScale;
		
		// Pivot near the colon's center so the spin turns it around its middle.
		columnTxt.setPivotX((float) Math.floor(columnWidth / 2 + 1 * qualityScale));
		float columnHalfHeight = columnTxt.getTextHeight() / 2;
		columnTxt.setPivotY((float) Math.floor(columnHalfHeight + txtIdent));
		
		// make room for ampm label to the right
		float centerX = ampmStyle == AMPM_STYLE_EXPAND ? (actualWidth - ampmWidth - txtIdent) / 2 : actualWidth / 2;
		// With width 300, am/pm width 40 and txtIdent 4, centerX is (300 - 40 - 4) / 2 = 128.
		float y = getHeight() / 2;
		
		columnTxt.setX((float) Math.floor(centerX));
		columnTxt.setY((float) Math.floor(y));
		
		// The hour ends timeGap before the colon's left half; the minute starts the same distance
		// after its right half.
		myLeftTxt.setX((float) Math.floor(centerX - myLeftTxt.getTextWidth() - columnWidth / 2 - timeGap));
		myLeftTxt.setY((float) Math.floor(y));
		myLeftTxt.setPivotY((float) Math.floor(columnHalfHeight));
		
		myRightTxt.setX((float) Math.floor(centerX + columnWidth / 2 + timeGap));
		myRightTxt.setY((float) Math.floor(y));
		myRightTxt.setPivotY((float) Math.floor(columnHalfHeight));
		
		float ampmH = myAmpmTxt.getTextHeight();
		Vector<DisplayObject2> glyphSprites = myAmpmTxt.getGlyphSprites();
		// When glyphs exist, the height is the bottom of the first glyph, aligning am/pm by its
		// glyph bottom instead of line height.
		if (glyphSprites.size() != 0) {
			DisplayObject2 glyph = glyphSprites.get(0);
			ampmH = glyph.getY() + glyph.getHeight();
		}
		myAmpmTxt.setX((int)Math.floor(myRightTxt.getX() + myRightTxt.getTextWidth() + txtIdent));
		// The am/pm bottom sits 15 scaled units below the vertical center.
		myAmpmTxt.setY((int)((getHeight() / 2 + 0 + 15 * qualityScale) - ampmH));
	}
	
	public int getMaxHeight()
	{
		return (int) myLeftTxt.getTextHeight();
	}
	
	public void setShadow(ScaleParams shadow)
	{
		myLeftTxt.setShadow(shadow);
		myColumnTxt.setShadow(shadow);
		myRightTxt.setShadow(shadow);
		myAmpmTxt.setShadow(shadow);
	}
	
	public void setAnimateColumn(boolean value)
	{
		if(myAnimateColumn == value) return;
		
		myAnimateColumn = value;
		// The flag feeds the timer decision, so the timer and colon state are rechecked.
		validateTickTimer();
	}
	
	public boolean isAnimateColumn()
	{
		return myAnimateColumn;
	}
}
