/*
 * Plays a shaped cloud frame over a cumulus cloud for a limited time, driven by a roughly 66 ms
 * timer started in the constructor. Each tick measures the elapsed time, crossfades between the
 * frame and the cloud's own image, and then sways, bobs and scales the container. After the life
 * interval plus a two-second fade-out, it restores the cloud image and disposes itself.
 */
package yo.lib.yogl.stage.sky.clouds.classicCloudField;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.util.MathUtil;

/**
 * Amelie cloud animation 
 *
 */
public class AmelieCloud extends DisplayObjectContainer {
	private EventListener playTick = new EventListener() { @Override public void onEvent(Event e) {
		long ms = System.currentTimeMillis();
		myMs = ms - myStartMs;
		updateLight();
		
		float sx = myFlipX ? -1 : 1;
		float sy = myFlipY ? -1 : 1;
		// Scale is recomputed on every tick, so the frame's height always matches the cloud image
		// and the sign follows the flip flags.
		float s = myCloud.image.getHeight() / myHeight;
		setScaleX(sx * s);
		setScaleY(sy * s);
		setPivotX(myWidth/2);
		setPivotY(myHeight/2);
		
		float x = myWidth / 2;
		float y = myHeight / 2;
		
		// The sway is a sine in degrees, converted to radians. The vertical bob of ±2 runs at
		// twice its frequency.
		float angle = (float)(myAngleAmplitude * Math.sin(myMs / 1000f));
		setRotation((float)(angle * Math.PI / 180));
		
		double dy = 2 * Math.sin(2 * myMs / 1000f);
		
		setX(x);
		setY(y + (float)dy);
		
	}};
	private float[] colorTransform = ColorTransforms.create();
	private float myLifeIntervalMs = 30000;
	private boolean myFlipX = false;
	private boolean myFlipY = false;
	private long myStartMs = 0;
	private long myMs = -1;
	private float myAngleAmplitude = 0;

	private DelayTimer myPlayTimer = new DelayTimer(66);
	private FrameAnimation myClipSet;
	private ClassicCumulusCloud myCloud;
	private float myWidth;
	private float myHeight;
	
	
	public AmelieCloud(ClassicCumulusCloud cloud, FrameAnimation clipSet) {
		myPlayTimer.onTick.add(playTick);

		myCloud = cloud;
		myClipSet = clipSet;
		this.addChild(myClipSet);
		
		// These are the clip's unscaled dimensions, which the tick uses for the pivot and the
		// height ratio.
		myWidth = myClipSet.getWidth() / myClipSet.getScaleX();
		myHeight = myClipSet.getHeight() / myClipSet.getScaleY();
		
		float speed = cloud.getSpeed();
		// Speed is raised to at least 40, so the sway amplitude is at least 2°. A speed of 100
		// gives 5°.
		float a = speed < 40 ? 40 : speed;
		myAngleAmplitude = a / 20;
		
		myPlayTimer.start();
		myStartMs = System.currentTimeMillis();
	}
	
	@Override
	protected void doDispose() {
		myPlayTimer.stop();
		myPlayTimer.onTick.remove(playTick);
		myCloud.setAmelieCloud(null);
	}
	
	public void updateLight() {
		// For the first two seconds the clip fades in while the image fades out. At 1000 ms both
		// sit at 0.5.
		if (myMs < 2000) {
			// fade in
			myClipSet.setVisible(true);
			float a = MathUtil.map((float)myMs, 0f, 2000f, 0, 1);
			myClipSet.setAlpha(a);
			myCloud.image.setAlpha(1 - a);
		}
		else if (myMs > myLifeIntervalMs) {
			float ms = myMs - myLifeIntervalMs;
			if (ms < 2000) {
				// fade out
				float a = MathUtil.map(ms, 0f, 2000f, 0, 1);
				myClipSet.setAlpha(1 - a);
				myCloud.image.setAlpha(a);
			}
			else {
				myCloud.image.setAlpha(1);
				dispose();
			}
		}
		else {
			myClipSet.setColorTransform(colorTransform);
			myCloud.image.setAlpha(0);
		}
	}

	public void setFlipX(boolean flipX) {
		myFlipX = flipX;
	}

	public void setFlipY(boolean flipY) {
		myFlipY = flipY;
	}
	
	public FrameAnimation getClipSet() {
		return myClipSet;
	}

	
}
