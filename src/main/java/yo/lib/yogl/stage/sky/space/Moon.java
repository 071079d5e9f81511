/*
 * Builds a three-layer moon sprite from a texture atlas: a back disc, a body using the last of the
 * 16 phase frames, and a slightly enlarged shadow animation whose frame is chosen by setPhase. The
 * atlas must be assigned before init runs, and init must run before setDarkSideColor, setPhase or
 * setShadowRotation, because those use the layers init creates. In debug builds the moon is
 * interactive while on stage, and each tap advances the phase.
 */
package yo.lib.yogl.stage.sky.space;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.display.TextureRegion;
import rs.lib.display.TouchInputEvent;
import rs.lib.util.TextUtil;
import rs.lib.view.box.TapListener;
import rs.lib.texture.TextureAtlas;

public class Moon extends DisplayObjectContainer {
	
	private static final int FRAME_COUNT = 16;
	
	private DisplayObject2 myBack;
	private DisplayObject2 myBody;
	private FrameAnimation myShadow;
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(TouchInputEvent e) {
			// Each tap steps the phase by 0.05 and wraps to 0 once past 1.02, so repeated taps
			// cycle through every shadow frame and the hidden state.
			myDebugMoonPhase += 0.05;
			if (myDebugMoonPhase > 1.02) myDebugMoonPhase = 0;
			setPhase(myDebugMoonPhase);
		}
		
	};
	
	private float myDebugMoonPhase = 0;
	private TapListener myTapListener = new TapListener();

	public TextureAtlas atlas;
	
	public Moon() {
		name = "Moon";
		
		if (Logger.debugEnabled) {
			setInteractive(true);
		}
	}
	
	public void init() {
		if (atlas == null) return;
		
		TextureRegion[] textures = new TextureRegion[FRAME_COUNT];
		for (int i = 0; i < FRAME_COUNT; i++) {
			String phaseName = "moon_phase_" + TextUtil.twoDigits(i);
			textures[i] = atlas.createTextureRegion(phaseName);
		}
		
		myBack = new DisplayObject2(atlas.createTextureRegion("moon_back"));
		
		myBack.name = "back";
		myBack.setPivotX(myBack.getWidth() / 2);
		myBack.setPivotY(myBack.getHeight() / 2);
		addChild(myBack);
		
		// Index 15 is the last of the 16 phase frames.
		myBody = new DisplayObject2(textures[15]);
		myBody.name = "body";
		myBody.setPivotX(myBody.getWidth() / 2);
		myBody.setPivotY(myBody.getHeight() / 2);
		myBody.blendMode = 1;
		addChild(myBody);
		
		// The shadow holds all 16 frames, and setPhase selects one with gotoFrame.
		myShadow = new FrameAnimation(textures);
		myShadow.name = "shadow";
		myShadow.setPivotX(myShadow.getWidth() / 2);
		myShadow.setPivotY(myShadow.getHeight() / 2);
		myShadow.setColor(0xffffff);
		myShadow.setScaleX(1.1f);
		myShadow.setScaleY(1.1f);
		addChild(myShadow);
	}
	
	@Override
	protected void doAdded() {
		super.doAdded();
		if (Logger.debugEnabled) {
			myTapListener.attach(this, onTap);
		}
	}
	
	@Override
	protected void doRemoved() {
		super.doRemoved();
		if (Logger.debugEnabled) {
			myTapListener.detach();
		}
	}

	public void setDarkSideColor(int color) {
		myBack.setColor(color);
		myShadow.setColor(color);
	}

	public void setPhase(float phase) {
		
		// The frame index is the truncation of (1 - phase) * 17, minus 1. For example, phase 0.5
		// gives (int) 8.5 - 1 = 7, phase 0.9 gives 1 - 1 = 0, and phase 0 gives 16, which is
		// clamped to 15 on the next line.
		int f = (int) ((1 - phase) * (FRAME_COUNT + 1)) - 1;
		if (f == FRAME_COUNT) f--;
		
		boolean visible = true;
		int frameIndex = 0;
		
		// A negative index occurs once (1 - phase) * 17 < 1, roughly phase above 0.941. Up to 0.95
		// the shadow stays visible at frame 0, and above 0.95 it is hidden. For example, phase
		// 0.945 still shows frame 0.
		if (f < 0) {

			if (phase > 0.95) {
				visible = false;
			}
		} else {
			frameIndex = f;
		}
		
		myShadow.setVisible(visible);
		
		if (visible) {
			myShadow.gotoFrame(frameIndex);
		}
	}

	public DisplayObject2 getBody() {
		return myBody;
	}

	public void setShadowRotation(float rotationRad) {
		myShadow.setRotation(rotationRad);
	}
}
