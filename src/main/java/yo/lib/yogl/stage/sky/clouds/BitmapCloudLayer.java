/*
 * Computes a scrolling texture offset for a bitmap cloud layer from a pixel speed, a view size and
 * a texture size. Each setter change calls update, which recomputes the scroll period for each
 * axis. update also shifts the stored offsets so the phase at the current time stays the same.
 * updateConstantVector turns the fractional phase into the first two entries of a four-float
 * vector, swapping the axes in landscape.
 */
package yo.lib.yogl.stage.sky.clouds;

import rs.lib.Logger;
import rs.lib.display.Point2;
import rs.lib.display.Point2;

public class BitmapCloudLayer {
	
	private Point2 myPixelPerSecond = new Point2(0, 0);
	private Point2 myTextureSize;
	private int myWidth;
	private int myHeight;
	private Point2 myPeriodMs = new Point2(0, 0);
	private float myXPeriodMs;
	private float myYPeriodMs;
	private double myOffsetX = 0;
	private double myOffsetY = 0;
	private float[] myConstantVector = new float[] {0, 0, 0, 0};
	
	private void update() {
		// Until a texture size is known, the setters only store their values.
		if (myTextureSize == null) return;
		float x = myPixelPerSecond.x;
		float y = myPixelPerSecond.y;
		boolean isLandscape = myWidth >= myHeight;
		
		// In landscape (width >= height) the texture's height serves as the horizontal extent,
		// matching the axis swap in updateConstantVector.
		int textureWidth = (int)(isLandscape ? myTextureSize.y : myTextureSize.x);
		int textureHeight = (int)(isLandscape ? myTextureSize.x : myTextureSize.y);
		float period = 1000f;
		// The period is the time in ms to scroll one texture length. For example, 512 px at 64
		// px/s gives 512 / 64 * 1000 = 8000 ms. A speed of zero gives period 0, which means no
		// scrolling.
		myXPeriodMs = x == 0 ? 0 : textureWidth / x * period;
		myYPeriodMs = y == 0 ? 0 : textureHeight / y * period;
		long t = (long)(System.currentTimeMillis() / (double)Logger.minScale);
		// keep the current phase when the periods change
		double o2X = (myPeriodMs.x == 0 ? 0 : 
			t / (double)myPeriodMs.x) + myOffsetX;
		double o2Y = (myPeriodMs.y == 0 ? 0 :
			t / (double)myPeriodMs.y) + myOffsetY;
		// The new offset is chosen so that t / newPeriod + offset equals the old phase. For
		// example, an old phase of 3.25 with t / newPeriod = 2.0 gives an offset of 1.25.
		myOffsetX = o2X - (myXPeriodMs == 0 ? 0 : t / (double)myXPeriodMs);
		myOffsetY = o2Y - (myYPeriodMs == 0 ? 0 : t / (double)myYPeriodMs);
		myPeriodMs = new Point2(myXPeriodMs, myYPeriodMs);
		updateConstantVector(t);
	}
	
	public void updateConstantVector (long t) {
		boolean isLandscape = myWidth >= myHeight;
		
		double oX = (myPeriodMs.x == 0 ? 0 : 
			t / (double)myPeriodMs.x) + myOffsetX;
		double oY = (myPeriodMs.y == 0 ? 0 :
			t / (double)myPeriodMs.y) + myOffsetY;
		
		// Keeping only the fractional part puts each entry in [0, 1) before its sign is applied.
		double fX = oX - Math.floor(oX);
		double fY = oY - Math.floor(oY);
		
		float yn = (float)fY;
		float xn = (float)fX;
		
		myConstantVector[0] = isLandscape ? -yn : -xn;
		myConstantVector[1] = isLandscape ? xn : yn;
	}
	
	public void setPixelPerSecond(float x, float y) {
		if (myPixelPerSecond.x == x && myPixelPerSecond.y == y) return;
		myPixelPerSecond.x = x;
		myPixelPerSecond.y = y;
		update();
	}
	
	public void setSize(int w, int h) {
		if (myWidth == w && myHeight == h) return;
		myWidth = w;
		myHeight = h;
		update();
	}
	
	public void setTextureSize(Point2 point) {
		setTextureSize((int)point.x, (int)point.y);
	}
	
	public void setTextureSize(int width, int height) {
		// The first texture size creates the point; every size, the first included, updates the
		// periods.
		if (myTextureSize == null) {
			myTextureSize = new Point2(width, height);
		}
		else {
			myTextureSize.x = width;
			myTextureSize.y = height;
		}
		update();
	}
	
	public float[] getConstantVector() {
		return myConstantVector;
	}
}
