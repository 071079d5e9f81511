/*
 * Packs, blends and converts 24-bit colors. Each public operation unpacks the channels with shifts
 * and masks, works on them as floats, and packs the result back through rgb(), which rounds and
 * clamps every channel to 0..255. Results from rgb() have a zero top byte; only applyAlpha writes
 * one. toHsl and toRgb convert to and from the Hsl holder, and hueToRgb computes one channel of
 * the inverse conversion.
 */
package rs.lib.color;

/**
 * Operations on 0xRRGGBB colors; an alpha, where there is one, goes in the top byte (0xAARRGGBB).
 */
public class ColorUtil {

	/**
	 * Rounds to nearest and then clamps, so an out-of-range result saturates instead of spilling
	 * into the next channel; e.g. 300.4 gives 255 and -3 gives 0.
	 */
	private static int channel(float v) {
		int c = Math.round(v);
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	private static int rgb(float r, float g, float b) {
		return (channel(r) << 16) | (channel(g) << 8) | channel(b);
	}

	/**
	 * Linear blend from a to b. Example: 0x000000 and 0xffffff at 0.5 give 0x808080.
	 */
	public static int mix(int a, int b, float t) {
		// Any alpha byte in a or b is ignored, because each channel is masked to its own byte. t
		// is not clamped: t = 2 extrapolates past b, and only the clamp in channel keeps the
		// result in range.
		float r1 = (a >> 16) & 0xff, g1 = (a >> 8) & 0xff, b1 = a & 0xff;
		return rgb(r1 + (((b >> 16) & 0xff) - r1) * t, g1 + (((b >> 8) & 0xff) - g1) * t, b1 + ((b & 0xff) - b1) * t);
	}

	/**
	 * The same blend with the weight given before the second color: a covered by b with alpha t.
	 */
	public static int mix(int a, float t, int b) {
		return mix(a, b, t);
	}

	/**
	 * Channel by channel product, e.g. a surface color lit by a light color: 0xff8000 * 0x808080 gives 0x804000.
	 */
	public static int multiply(int a, int b) {
		// Dividing by 255 makes a full channel act as 1, so multiplying by 0xffffff returns the
		// other color unchanged.
		return rgb(((a >> 16) & 0xff) * ((b >> 16) & 0xff) / 255f, ((a >> 8) & 0xff) * ((b >> 8) & 0xff) / 255f, (a & 0xff) * (b & 0xff) / 255f);
	}

	/**
	 * Puts the alpha (0..1) into the top byte, e.g. 0xffffff with 0.5 gives 0x80ffffff.
	 */
	public static int applyAlpha(int color, float alpha) {
		// Only the low 24 bits of color survive. An alpha above 1 clamps to 0xff, and one below 0
		// clamps to 0.
		return (channel(alpha * 255) << 24) | (color & 0xffffff);
	}

	/**
	 * Covers an RGB color with an ARGB color whose alpha is its top byte.
	 */
	public static int overlayColor(int color, int cover) {
		// The unsigned shift reads the top byte as 0..255. For example, cover 0x80ff0000 over
		// 0x0000ff gives a = 128/255 and the result 0x80007f.
		float a = ((cover >>> 24) & 0xff) / 255f;
		return mix(color & 0xffffff, cover & 0xffffff, a);
	}

	/**
	 * Relative luminance from 0 (black) to 1 (white).
	 */
	public static float luminance(int color) {
		// The weights are applied to the raw 8-bit values and the sum is divided by 255. The
		// weights add up to 1, so white gives 1 and pure green gives about 0.72.
		return (0.2126f * ((color >> 16) & 0xff) + 0.7152f * ((color >> 8) & 0xff) + 0.0722f * (color & 0xff)) / 255f;
	}

	/**
	 * Scales every channel by brightness, e.g. 0xc0c0c0 at 0.5 gives 0x606060.
	 */
	public static int applyBrightness(int color, float brightness) {
		return rgb(((color >> 16) & 0xff) * brightness, ((color >> 8) & 0xff) * brightness, (color & 0xff) * brightness);
	}

	/**
	 * A darker shade: the color moved toward black by amount (0..1).
	 */
	public static int shade(int color, float amount) {
		return mix(color, 0, amount);
	}

	/**
	 * Moves the color toward white for a positive delta and toward black for a negative one (-1..1).
	 */
	public static int adjustColor(int color, float delta) {
		// The sign picks the target and the magnitude is the blend weight; e.g. -0.25 on 0x808080
		// gives 0x606060.
		return delta < 0 ? mix(color, 0, -delta) : mix(color, 0xffffff, delta);
	}

	/**
	 * Reuses out when one is given, or else allocates one, and returns the filled holder. Gray
	 * inputs, where max equals min, keep hue and saturation at 0.
	 */
	public static Hsl toHsl(int color, Hsl out) {
		if (out == null) out = new Hsl();
		float r = ((color >> 16) & 0xff) / 255f, g = ((color >> 8) & 0xff) / 255f, b = (color & 0xff) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2;
		float h = 0, s = 0;
		float d = max - min;
		if (d != 0) {
			// Saturation divides the channel spread by the distance of lightness from the nearer
			// extreme. For 0xff0000: max 1, min 0, l 0.5, so s = 1 / (1 + 0) = 1.
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			// Hue is found in sixths from the dominant channel and then divided by 6. Adding 6
			// keeps a red-dominant hue with blue above green from going negative; e.g. 0xff00ff
			// gives (0 - 1) / 1 + 6 = 5, which becomes 5/6.
			if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g) h = (b - r) / d + 2;
			else h = (r - g) / d + 4;
			h /= 6;
		}
		out.setHue(h);
		out.setSaturation(s);
		out.setLightness(l);
		return out;
	}

	/**
	 * Zero saturation is gray, so all three channels take the lightness. Otherwise q and p are the
	 * upper and lower channel levels, and each channel samples the hue shifted by a third: red at
	 * h + 1/3, blue at h - 1/3.
	 */
	public static int toRgb(Hsl hsl) {
		float h = hsl.getHue(), s = hsl.getSaturation(), l = hsl.getLightness();
		if (s == 0) return rgb(l * 255, l * 255, l * 255);
		float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
		float p = 2 * l - q;
		return rgb(hueToRgb(p, q, h + 1f / 3) * 255, hueToRgb(p, q, h) * 255, hueToRgb(p, q, h - 1f / 3) * 255);
	}

	/**
	 * Wraps t once into 0..1. The channel then rises linearly from p to q over the first sixth,
	 * holds q up to one half, falls back to p by two thirds, and stays at p after that.
	 */
	private static float hueToRgb(float p, float q, float t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1f / 6) return p + (q - p) * 6 * t;
		if (t < 1f / 2) return q;
		if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}
}
