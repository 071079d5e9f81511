/*
 * Maps coordinates through a length-dependent factor: scaleX multiplies x by offset/len, scaleY
 * moves y toward limit by (len-offset)/len, and the unscale methods invert each mapping. A non-NaN
 * fixedScale replaces both with a plain multiply, a disabled axis passes its values through, and
 * scale is read only by getScaleFor.
 */
package rs.lib;

import rs.lib.event.Signal;

public class Scaler {
	public Signal interpolator;
	private float fixedScale = Float.NaN;
	private float offset;
	private float limit;
	private float scale;
	private boolean xEnabled;
	private boolean yEnabled;
	
	public Scaler() {
		interpolator = new Signal();
		this.offset = 0;
		this.limit = 0;
		this.scale = 0;
		this.xEnabled = true;
		this.yEnabled = true;
	}


	/**
	 * Fits the curve through the points (x1, y1) and (x2, y2).
	 */
	public void setCurve(float x1, float y1, float x2, float y2) {
		// Fits y = offset*limit/(limit - x); for example, points (1, 2) and (2, 3) give b 1.5 and
		// limit 4.
		float b = y1*y2 * (x2-x1) / (y2*x2 - x1*y1);
		
		new Scaler();

		this.limit = x1*y1/(y1-b);
		this.offset = b;		
	}
	
	
	public void setRatio(int width, int height, float f) {
		// Example: width 1080, height 1920 and f 2 give an offset of 1.125.
		float limit = f * width / height;
		setOffset(limit);
	}
	
	public float scaleX(float x, float len) {
		if (!xEnabled) return x;
		if (!Float.isNaN(fixedScale)) return x * this.fixedScale;
		if (Float.isNaN(this.offset)) return x;
		return x * this.offset /len;
	}

	public float scaleY(float y, float len) {
		if (!yEnabled) return y;
		if (!Float.isNaN(fixedScale)) return y * this.fixedScale;
		if (len == 0) return y;
		if (Float.isNaN(this.offset)) return y;
			
		// Example: limit 4, offset 1.5, y 2 and len 3 give 2 + 2*1.5/3 = 3, and unscaleY maps 3
		// back to 2.
		float value = y + (this.limit - y)*(len-this.offset)/len;
		return value;
	}

	public float unscaleX(float x, float len) {
		if (!xEnabled) return x;
		if (!Float.isNaN(fixedScale)) return x / this.fixedScale;
		if (Float.isNaN(this.offset)) return x;
		return x * len / this.offset;
	}
	
	public float unscaleY(float y, float len) {
		if (!yEnabled) return y;
		if (!Float.isNaN(fixedScale)) return y / this.fixedScale;
		if (Float.isNaN(this.offset)) return y;
		float fy = (len-this.offset) / len;
		float raw = (y - this.limit*fy) / (1-fy);
		return raw;
	}
	
	public void reset() {
	}


	public float getLimitFor(float runRatio) {
		// Evaluates the curve fitted by setCurve; with offset 1.5 and limit 4, runRatio 1 gives 2.
		return this.offset / (1 - runRatio/this.limit);
	}


	public float getScaleFor(float x) {
		if (!Float.isNaN(fixedScale)) return fixedScale;
		// A zero scale or zero x falls back to 1 instead of dividing.
		if (scale == 0 || x == 0) return 1;
		return scale/x;
	}


	public void setXEnabled(boolean value) {
		this.xEnabled = value;
	}

	public void setYEnabled(boolean value) {
		this.yEnabled = value;
	}


	public float getScale() {
		return this.scale;
	}


	public void setScale(float ratio) {
		this.scale = ratio;
	}


	public void setOffset(float ratio) {
		this.offset = ratio;
	}



	/**
	 * The depth at which the ground line shows at the screen y.
	 */
	public float project(float screenY) {
		return getLimitFor(screenY);
	}

	public float unprojectY(float y, float len) {
		return unscaleY(y, len);
	}
}
