/*
 * Draws a rotating beacon made of a lamp sprite and a ray sprite, with a BeaconRay reshaping the
 * ray's quad for the current angle. tick advances the angle, derives the lamp alpha from it and
 * reapplies colour. The ray setters and setVectorScale pass their values to the BeaconRay, and ctv
 * is the base colour transform applied to both sprites.
 */
package yo.lib.yogl.effects.beaconLight;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;

public class BeaconLight extends DisplayObjectContainer {

	
	public static final String LAMP_ID = "BeaconLight_Lamp";
	public static final String RAY_ID = "BeaconLight_Ray";

	private float myAngle = 0.f;
	private float myAngleDelta = 1.7f;
	private DisplayObject2 myLampImage;
	private DisplayObject2 myRayImage;
	private BeaconRay myRayLight; 
	
	public float[] ctv = ColorTransforms.create();

	private float myLampAlpha = 1.f;



	public BeaconLight(DisplayObject2 lampImage, DisplayObject2 rayImage) {
		setInteractive(false);
		
		myLampImage = lampImage;
		myRayImage = rayImage;
		myRayLight = new BeaconRay(myRayImage);	

		addChild(myRayImage);
		myRayLight.setAngle(myAngle);	

		addChild(myRayImage);
		addChild(myLampImage);
		
	}

	public void tick(float dt) {
		// The step per call is myAngleDelta divided by Logger.minScale, and dt is not used; past
		// 360 the angle restarts at 0 rather than carrying the remainder.
		float a = myAngle + myAngleDelta / Logger.minScale; 
		setAngle(a > 360.f ? 0.f : a);
		
		myLampAlpha = 0;
		// The lamp alpha is cos(angle): 1 at 0°, 0.5 at 60° or 300°, and 0 from 90° through 270°.
		if (myAngle < 90.f || myAngle > 270.f) {
			myLampAlpha = (float)Math.cos(myAngle * Math.PI/180.f);
		}
		updateLight();
	}

	public void setAngleDelta(float delta) {
		myAngleDelta = delta;
	}

	public void setAngle(float r) {
		myAngle = r;
		myRayLight.setAngle(myAngle);
	}

	public void ctvUpdated() {
		updateLight();
	}
	
	private void updateLight() {
		// The lamp gets ctv with its alpha scaled by myLampAlpha, written into the stage's
		// colorTransform array; the ray keeps the unscaled ctv.
		float[] lampCtv = Stage.getInstance().colorTransform;
		ColorTransforms.scaleAlpha(ctv, myLampAlpha, false, lampCtv);
		myLampImage.setColorTransform(lampCtv);
		myRayImage.setColorTransform(ctv);
	}

	public void setRayLength(float rayLength) {
		myRayLight.setRayLength(rayLength);
	}

	public void setRayNearHeight(float h) {
		myRayLight.setRayNearHeight(h);
	}

	public void setRayFarHeight(float h) {
		myRayLight.setRayFarHeight(h);
	}

	public void setVectorScale(float s) {
		myRayLight.vectorScale = s;
	}
	
	@Override
	public void doDispose() {
	}
	
}
