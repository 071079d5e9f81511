/*
 * Sets the four vertices of the beam image for a beam angle. getVertexPositions projects the ray's
 * end point with a fixed perspective, and update turns the result into a quad anchored at (0, 24)
 * and multiplied by vectorScale. Each setter stores its value and calls update at once;
 * vectorScale is read only inside update.
 */
package yo.lib.yogl.effects.beaconLight;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;

public class BeaconRay {
	
	public float vectorScale = 1.f;

	private float myRayLength = 400;
	private float myRayFarHeight = 70.f;
	private float myRayNearHeight = 5.f;
	private float myAngle = 0.0f;
	private DisplayObject2 myImage;

	public BeaconRay(DisplayObject2 image) {
		myImage = image;
	}

	protected void update() {
		float x = 0;
		float y = 24.f;
		if (myImage == null) {
			Logger.logSevere("BeaconRay, myImage missing");
			return;
		}
		float[] v = getVertexPositions(myAngle, myRayLength, myRayNearHeight, myRayFarHeight);
		// The beam is hidden when its projected width is 2 or less, for example at 0° or 180°,
		// where the end point lies straight along the depth axis.
		myImage.setVisible(Math.abs(v[0]) > 2);
		// All four vertices take their height from the far offsets v[3] and v[4]; vertices 0 and 3
		// stay at the origin column, and 1 and 2 sit at the projected end.
		myImage.setVertexPosition(0, x * vectorScale, (y + v[3]) * vectorScale);   
		myImage.setVertexPosition(1, (x + v[0]) * vectorScale, (y + v[3]) * vectorScale);
		myImage.setVertexPosition(2, (x + v[0]) * vectorScale, (y + v[4]) * vectorScale);
		myImage.setVertexPosition(3, x * vectorScale, (y + v[4]) * vectorScale);
	}

	public static float[] getVertexPositions(float angle, float rayLength, float rayNearHeight, float rayFarHeight) {
		// Ray end point in the horizontal plane
		float angleRad = (float)((-angle - 90) * Math.PI / 180.0);
		float x = (float) (Math.cos(angleRad) * rayLength);
		double y = Math.sin(angleRad) * rayLength;

		float neardelta = rayNearHeight / 2;
		float farDelta = rayFarHeight / 2;
		// Depth shifts y by 300 and the divisor adds 500. With length 400 and far height 70 at
		// 90°, x is -400 and depth is 300, so vv[0] = 500*-400/800 = -250 and vv[3], vv[4] =
		// ∓21.875.
		float depth = (float) (y + 100 + 200);
		float v;

		float[] vv = new float[5];

		v = 500;
		// vv[1] and vv[2] reduce to plus and minus half the near height; update reads only indices
		// 0, 3 and 4.
		vv[1]  = v * neardelta / v;
		vv[2] = -v * neardelta / v;
		vv[0] = 500 * x / (depth + v);
		vv[3] = -v * farDelta / (depth + v);
		vv[4] = v * farDelta / (depth + v);

		return vv;
	}

	public void setAngle(float angle) {
		myAngle = angle;
		update();
	}

	public void setRayLength(float rayLength) {
		myRayLength = rayLength;
		update();
	}

	public void setRayNearHeight(float rayNearHeight) {
		myRayNearHeight = rayNearHeight;
		update();
	}

	public void setRayFarHeight(float rayFarHeight) {
		myRayFarHeight = rayFarHeight;
		update();
	}


}
