/*
 * A landscape actor for a pumpkin that always shows a day sprite and adds a glowing night sprite
 * when ambient luminance is below luminanceDark and its light is on. Taps are listened for only
 * while dark; each tap toggles the light, reapplies visuals and plays a switch sound panned by
 * horizontal position. tick pulses the night sprite's body and inner glow alphas with a triangular
 * wave of random height and speed. Stage light changes call updateLight, and dispose removes the
 * listener and detaches tap handling if attached.
 */
package yo.lib.yogl.effects.halloween;

import rs.lib.ScreenInfo;
import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.sound.SoundPool;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.TapListener;
import rs.lib.texture.SpriteTree;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Events may still arrive after disposal.
			if (isDisposed()) return;
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.all || delta.light) updateLight();
		}
	};
	private TapListener.Handler onTap = new TapListener.Handler(){

		@Override
		public void handle(TouchInputEvent e) {
			// The light flag persists across light changes but only shows while dark.
			myIsLightOn = !myIsLightOn;
			updateLight();
			makeTapSound(myIsLightOn);
		}
		
	};
	/**
	 * Ambient luminance below this counts as dark.
	 */
	public float luminanceDark;
	private boolean myIsLightOn = true;
	private DisplayObject myDayOb;
	private DisplayObjectContainer myNightOb;
	private DisplayObject myNightBodyOb;
	private DisplayObject myNightInnerGlowOb;
	/**
	 * Mirrors whether myTapListener is attached, so attach and detach happen once per change.
	 */
	private boolean myTapListening = false;
	/**
	 * Phase runs from 0 to myGlowPhaseMax at myGlowPhaseSpeed per millisecond.
	 */
	private float myGlowPhase = 0;
	private float myGlowPhaseMax = 1;
	private float myGlowPhaseSpeed = 0.001f;
	private float[] colorTransform = ColorTransforms.create();
	private float[] airColorTransform = ColorTransforms.create();
	private Point2 myTempPoint = new Point2();

	private TapListener myTapListener = new TapListener();
	public Pumpkin(Landscape landscape) {
		super(landscape, new DisplayObjectContainer());
		luminanceDark = 0.5f;
		
		name = "pumpkin";
		setInteractive(true);
		Point2 size = new Point2();
		ActorSizer.measure(this, size);
		setWidth(size.x);
		setHeight(size.y);
		// the hit area is at least 30 density-independent pixels on each side
		size.x = Math.max(size.x, 30 * ScreenInfo.density);
		size.y = Math.max(size.y, 30 * ScreenInfo.density);
		// Centered on the actor's origin.
		myHitRect = new Rectangle(-size.x/2, -size.y/2, size.x, size.y);
		
		SpriteTree spriteTree = landscape.getYoStage().getTextureController().landscapeShareTask.getSpriteTree();
		DisplayObject2 dayOb = (DisplayObject2) spriteTree.createDisplayObject("PumpkinDay");
		dayOb.name = "day";
		myDayOb = dayOb;
		getContainer().addChild(myDayOb);
		
		myNightOb = (DisplayObjectContainer) spriteTree.createDisplayObject("PumpkinNight");
		myNightOb.name = "night";
		getContainer().addChild(myNightOb);
		// The night sprite must have children named body and innerGlow, which tick animates.
		myNightBodyOb = myNightOb.getChildByName("body");
		myNightInnerGlowOb = myNightOb.getChildByName("innerGlow");
		
		landscape.getStageModel().onChange.addListener(onStageModelChange);
		updateLight();
	}
	
	@Override
	public void doDispose() {
		myLandscape.getStageModel().onChange.removeListener(onStageModelChange);
		if (myTapListening) myTapListener.detach();
		super.doDispose();
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		if (myNightOb.isVisible()) {
			myGlowPhase += myGlowPhaseSpeed * dt;
			if (myGlowPhase > myGlowPhaseMax) {
				myGlowPhase = 0;
				// New peak between 0.5 and 1; new speed 0.05 to 0.45 per second, stored per
				// millisecond.
				myGlowPhaseMax = (float)Math.min(1, Math.random() * 0.8 + 0.5);
				myGlowPhaseSpeed = (float)((0.05f + Math.random() * 0.4f) / 1000);
			}
			// Triangle wave: 0 at phase 0 and at the peak, highest midway. With max 1 and phase
			// 0.25, k is 0.5, body alpha 0.5 and inner glow 0.8.
			float k = myGlowPhaseMax - 2 * Math.abs(myGlowPhase - myGlowPhaseMax/2);
			float bodyAlpha = (float)Math.min(1, 0.6 * k + 0.2);
			myNightBodyOb.setAlpha(bodyAlpha);
			float innerGlowAlpha = (float)Math.min(1, 0.8 * k + 0.4);
			myNightInnerGlowOb.setAlpha(innerGlowAlpha);
		}
	}

	
	private void updateLight() {
		if (myLandscape == null) 
			return;
		
		if (myLandscape.isDisposed()) {
			// Test mode throws; otherwise the update is skipped.
			if (Logger.testMode) throw new RuntimeException("Landscape is already disposed, landscape="+myLandscape);
			else return;
		}
		
		float luminance = myLandscape.getStageModel().light.findAmbientLightLuminance();
		boolean dark = luminance < luminanceDark;
		boolean night = dark  && myIsLightOn;
		// Taps are handled only while dark, so the light cannot be toggled in bright conditions.
		if (myTapListening != dark) {
			myTapListening = dark;
			if (dark)
				myTapListener.attach(this, onTap);
			else
				myTapListener.detach();
		}
		float z;
		float zv = distance;
		if (Float.isNaN(zv)) z = getZ() / myLandscape.pixelsPerMeter;
		else z = zv;
		myLandscape.getStageModel().findColorTransform(colorTransform, z);
		myLandscape.getStageModel().findColorTransform(airColorTransform, z, "light");
		myDayOb.setColorTransform(colorTransform);
		myNightOb.setVisible(night);
		// The air transform is only applied while the night sprite is shown.
		if (night) {
			myNightOb.setColorTransform(airColorTransform);
		}
	}


	private void makeTapSound(boolean isLightOn) {
		Landscape landscape = getLandscape();
		SoundPool soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) return;
		SoundPool.Handle glisSound = soundPool.obtain("yolib/" + "light_switch_1");
		myTempPoint.x = 0;
		// The actor's local x = 0 is taken into landscape coordinates; x over width maps to pan,
		// so a quarter width gives -0.5.
		glisSound.pan = ActorSizer.globalToLocal(landscape, ActorSizer.localToGlobal(this, myTempPoint)).x / landscape.getWidth() * 2f - 1;
		float volume = 0.2f;
		glisSound.pan = Math.min(1, Math.max(-1, glisSound.pan));
		glisSound.volume = Math.min(1, Math.max(0, volume));
		glisSound.play();
	}
	
}
