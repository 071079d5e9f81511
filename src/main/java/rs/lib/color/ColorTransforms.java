/*
 * Static helpers that build, fill and chain the eight-float vectors. Most write into an array the
 * caller owns, while create() and colorToTransform() return new ones. apply(dob, ct) hands a
 * vector to a DisplayObject.
 */
package rs.lib.color;

import rs.lib.display.DisplayObject;

/**
 * Color transform vectors: float[8] with the red, green, blue and alpha multipliers followed by the red,
 * green, blue and alpha offsets (0..1). A channel c becomes c * multiplier + offset.
 */
public class ColorTransforms {
	/**
	 * Never handed out directly: create() returns a clone, so callers cannot change it.
	 */
	private static final float[] IDENTITY = {1, 1, 1, 1, 0, 0, 0, 0};

	private static float r(int color) {
		// Channels of a 0xRRGGBB int scaled to 0..1; any top byte is ignored.
		return ((color >> 16) & 0xff) / 255f;
	}

	private static float g(int color) {
		return ((color >> 8) & 0xff) / 255f;
	}

	private static float b(int color) {
		return (color & 0xff) / 255f;
	}

	private static void set(float[] ct, float rm, float gm, float bm, float am, float ro, float go, float bo, float ao) {
		ct[0] = rm; ct[1] = gm; ct[2] = bm; ct[3] = am;
		ct[4] = ro; ct[5] = go; ct[6] = bo; ct[7] = ao;
	}

	/**
	 * A new identity transform, which leaves colors as they are.
	 */
	public static float[] create() {
		return IDENTITY.clone();
	}

	public static void copy(float[] src, float[] dst) {
		System.arraycopy(src, 0, dst, 0, 8);
	}

	/**
	 * a, then b, written into a.
	 */
	public static void multiply(float[] a, float[] b) {
		multiply(a, b, a);
	}

	/**
	 * The transform that applies a, then b. out may be a or b.
	 */
	public static float[] multiply(float[] a, float[] b, float[] out) {
		// From (c*am + ao)*bm + bo, the multiplier is am*bm and the offset is ao*bm + bo. E.g. a =
		// 0.5/0.2 and b = 2/0.1 give multiplier 1 and offset 0.5. Each channel reads its four
		// inputs before writing, which is why out may alias a or b.
		for (int i = 0; i < 4; i++) {
			float m = a[i] * b[i];
			float o = a[i + 4] * b[i] + b[i + 4];
			out[i] = m;
			out[i + 4] = o;
		}
		return out;
	}

	/**
	 * Multiplies the colors by rgb, e.g. a white image becomes rgb.
	 */
	public static void setColor(float[] ct, int rgb) {
		setColor(ct, rgb, 0);
	}

	/**
	 * Multipliers are rgb with alpha 1; the same offset is added to each color channel, and the
	 * alpha offset is 0.
	 */
	public static void setColor(float[] ct, int rgb, float offset) {
		set(ct, r(rgb), g(rgb), b(rgb), 1, offset, offset, offset, 0);
	}

	/**
	 * Solid rgb color, keeping alpha.
	 */
	public static void tint(float[] ct, int rgb) {
		tint(ct, rgb, 1);
	}

	/**
	 * Moves the colors toward rgb by amount (0..1).
	 */
	public static void tint(float[] ct, int rgb, float amount) {
		// An amount of 1 gives multipliers 0 and offsets rgb, a solid color. An amount of 0.25
		// gives c*0.75 + 0.25*rgb.
		float k = 1 - amount;
		set(ct, k, k, k, 1, r(rgb) * amount, g(rgb) * amount, b(rgb) * amount, 0);
	}

	public static void apply(DisplayObject dob, float[] ct) {
		dob.setColorTransform(ct);
	}

	public static void apply(float[] ct, int light, int mist) {
		apply(ct, light, mist, 1);
	}

	/**
	 * Lit by light, then covered by mist (0xAARRGGBB, alpha in the top byte), with alpha as the alpha
	 * multiplier. A mist of 0 leaves the light alone.
	 */
	public static void apply(float[] ct, int light, int mist, float alpha) {
		// The unsigned shift stops a mist alpha of 0x80 or more from being sign-extended. E.g.
		// alpha 0x80 gives ma of about 0.5, mixing half light and half mist.
		float ma = ((mist >>> 24) & 0xff) / 255f;
		float k = 1 - ma;
		set(ct, r(light) * k, g(light) * k, b(light) * k, alpha, r(mist) * ma, g(mist) * ma, b(mist) * ma, 0);
	}

	/**
	 * out = src with its alpha multiplier scaled by alpha; premultiplied also scales the color channels.
	 */
	public static void scaleAlpha(float[] src, float alpha, boolean premultiplied, float[] out) {
		// out may be src, since the copy is then a no-op. The alpha offset is scaled along with
		// the alpha multiplier.
		copy(src, out);
		out[3] *= alpha;
		out[7] *= alpha;
		if (premultiplied) {
			for (int i = 0; i < 3; i++) {
				out[i] *= alpha;
				out[i + 4] *= alpha;
			}
		}
	}

	public static void multiplyAlpha(float[] ct, float alpha) {
		// Scales only the alpha multiplier and leaves the alpha offset unchanged.
		ct[3] *= alpha;
	}

	/**
	 * Identity with the given alpha.
	 */
	public static void applyAlpha(float[] ct, float alpha) {
		set(ct, 1, 1, 1, alpha, 0, 0, 0, 0);
	}

	/**
	 * Overwrites the whole vector: light as the color multipliers, the given alpha, and zero
	 * offsets.
	 */
	public static void setAmbientLight(float[] ct, int light, float alpha) {
		set(ct, r(light), g(light), b(light), alpha, 0, 0, 0, 0);
	}

	/**
	 * Sets the color multipliers to the light, keeping alpha and offsets.
	 */
	public static void applyLight(float[] ct, int light) {
		ct[0] = r(light);
		ct[1] = g(light);
		ct[2] = b(light);
	}

	/**
	 * A new transform: the colors multiplied by rgb, then by light.
	 */
	public static float[] colorToTransform(int rgb, float[] light) {
		float[] ct = create();
		setColor(ct, rgb);
		// Because setColor leaves the offsets at 0, the result has multipliers rgb*light and
		// offsets equal to light's offsets.
		return multiply(ct, light, ct);
	}
}
