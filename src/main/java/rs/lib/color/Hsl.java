/*
 * Mutable holder for one color, filled by ColorUtil.toHsl and read by ColorUtil.toRgb. The setters
 * store any value as given, without clamping.
 */
package rs.lib.color;

/**
 * A color as hue, saturation and lightness, each from 0 to 1.
 */
public class Hsl {
	private float myHue;
	private float mySaturation;
	private float myLightness;

	public float getHue() {
		return myHue;
	}

	public void setHue(float value) {
		myHue = value;
	}

	public float getSaturation() {
		return mySaturation;
	}

	public void setSaturation(float value) {
		mySaturation = value;
	}

	public float getLightness() {
		return myLightness;
	}

	public void setLightness(float value) {
		myLightness = value;
	}
}
