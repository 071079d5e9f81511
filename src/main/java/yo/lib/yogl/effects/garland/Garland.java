/*
 * Animates the lamps of a garland container by a shared clock. setPlay subscribes onTick to the
 * ticker, which adds the ticker delta to myTime and recomputes every lamp. updateLight sets tint,
 * scale and the light flag, and setStyle resets the random shifts; both recompute the lamps at
 * once. Visibility is handled apart: setNewYearMonitor swaps the listener, and the container shows
 * when there is no monitor. dispose stops ticking and drops the monitor listener.
 */
package yo.lib.yogl.effects.garland;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

import yo.lib.yogl.stage.landscape.monitors.NewYearMonitor;

/**
 * New-year garland: the lamps are the children of the container, each may hold a "glow" child.
 * While it is dark the lamps blink with the given period (ms); a lamp is lit for the first
 * offPhase part of its cycle. Styles: 1 all lamps together, 2 odd and even lamps in turn,
 * 3 a running light (each next lamp later by frameFraction of the period), 4 random twinkling.
 * The garland shows only while the new-year monitor shows garlands.
 */
public class Garland {
	public float lampScale = 1;
	public float glowAlpha = 1;
	public int period = 2000;
	public float offPhase = 0.5f;
	public float frameFraction = 0.1f;

	private final DisplayObjectContainer myContainer;
	private final Ticker myTicker;
	private NewYearMonitor myMonitor;
	private int myStyle = 1;
	private boolean myIsPlay = false;
	private boolean myIsLightOn = false;
	private long myTime = 0;
	private float[] myRandomShifts;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// myTime advances only while playing, so a stopped garland freezes in its current
			// pattern.
			myTime += myTicker.delta;
			updateLamps();
		}
	};

	private EventListener onGarlandsVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateVisibility();
		}
	};

	public Garland(DisplayObjectContainer container, Ticker ticker) {
		myContainer = container;
		myTicker = ticker;
	}

	public void dispose() {
		setPlay(false);
		setNewYearMonitor(null);
	}

	public void setNewYearMonitor(NewYearMonitor monitor) {
		// The same monitor returns early, so its listener is never added twice.
		if (myMonitor == monitor) return;
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.removeListener(onGarlandsVisibleChange);
		myMonitor = monitor;
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.addListener(onGarlandsVisibleChange);
		updateVisibility();
	}

	public void setStyle(int value) {
		myStyle = value;
		// Clearing the shifts makes style 4 draw fresh random shifts in updateLamps.
		myRandomShifts = null;
		updateLamps();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) myTicker.eventDispatcher.addListener(onTick);
		else myTicker.eventDispatcher.removeListener(onTick);
	}

	/**
	 * Tints every lamp with the light color transform; lamps are lit only while isLightOn.
	 */
	public void updateLight(float[] colorTransform, boolean isLightOn) {
		myIsLightOn = isLightOn;
		int n = myContainer.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject lamp = myContainer.getChildAt(i);
			lamp.setColorTransform(colorTransform);
			lamp.setScaleX(lampScale);
			lamp.setScaleY(lampScale);
		}
		updateLamps();
	}

	private void updateVisibility() {
		myContainer.setVisible(myMonitor == null || myMonitor.toShowGarlands());
	}

	private void updateLamps() {
		int n = myContainer.children.size();
		// Shifts are drawn again when the lamp count changes, so every lamp has one.
		if (myStyle == 4 && (myRandomShifts == null || myRandomShifts.length != n)) {
			myRandomShifts = new float[n];
			for (int i = 0; i < n; i++) myRandomShifts[i] = (float)Math.random();
		}
		// Period 2000 and myTime 4500 give phase 0.25; a period of zero or less keeps the phase at
		// 0.
		float phase = period > 0 ? (myTime % period) / (float)period : 0;
		for (int i = 0; i < n; i++) {
			DisplayObject lamp = myContainer.getChildAt(i);
			float shift = 0;
			if (myStyle == 2) shift = (i % 2) * 0.5f;
			else if (myStyle == 3) shift = i * frameFraction;
			else if (myStyle == 4) shift = myRandomShifts[i];
			// In style 3 with frameFraction 0.1, lamp 12 has shift 1.2, so (0.25 + 1.2) % 1 =
			// 0.45, which is below an offPhase of 0.5 and lit.
			float lampPhase = (phase + shift) % 1;
			boolean lit = myIsLightOn && lampPhase < offPhase;
			// Only a container lamp can hold a glow child.
			DisplayObject glow = lamp instanceof DisplayObjectContainer ? ((DisplayObjectContainer)lamp).getChildByName("glow") : null;
			if (glow != null) {
				glow.setVisible(lit);
				glow.setAlpha(glowAlpha);
			} else {
				// A lamp without glow drops to half alpha only when it is off while the light is
				// on; with the light off every such lamp stays at full alpha.
				lamp.setAlpha(lit || !myIsLightOn ? 1 : 0.5f);
			}
		}
	}
}
