/*
 * Checks ColorUtil channel arithmetic and HSL round trips on packed 0xRRGGBB ints. It then checks
 * GradientUtil lookups by position and GradientInterpolator blending whole stop lists by sun
 * elevation.
 */
package rs.lib.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.InterpolationPoint;
import rs.lib.color.gradient.GradientInterpolator;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.GradientUtil;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilTest {
	@Test
	public void blendingHslAndGradientsByPosition() {
		// Each channel goes from 0 to 255; halfway is 127.5, which comes out as 0x80.
		assertEquals(0x808080, ColorUtil.mix(0x000000, 0xffffff, 0.5f));
		// Per channel a*b/255: 0xff*0x80 gives 0x80, 0x80*0x80 gives 64.25 and so 0x40, and 0
		// stays 0.
		assertEquals(0x804000, ColorUtil.multiply(0xff8000, 0x808080));
		// Alpha 0.5 lands in the top byte as 0x80.
		assertEquals(0x80ffffff, ColorUtil.applyAlpha(0xffffff, 0.5f));

		// pure red: hue 0, fully saturated, half lightness; darkened to lightness 0.25 it is 0x800000
		Hsl hsl = ColorUtil.toHsl(0xff0000, new Hsl());
		assertEquals(0, hsl.getHue(), 0.001);
		assertEquals(1, hsl.getSaturation(), 0.001);
		assertEquals(0.5f, hsl.getLightness(), 0.001);
		hsl.setLightness(0.25f);
		// Fully saturated at lightness 0.25, the red channel is 2 * 0.25 = 0.5, so 0x80.
		assertEquals(0x800000, ColorUtil.toRgb(hsl));

		// a sky gradient from dark blue at the top (0) to white at the horizon (255)
		ArrayList<GradientStop> sky = new ArrayList<GradientStop>();
		sky.add(new GradientStop(0x000080, 0));
		sky.add(new GradientStop(0xffffff, 255, 0));
		// Halfway between the stops, red and green go from 0x00 to 0xff and give 0x80, and blue
		// goes from 0x80 to 0xff and gives 191.5, so 0xc0. Alpha goes from 1 to the white stop's
		// 0.
		AlphaColor c = GradientUtil.findColor(sky, 127.5f, new AlphaColor());
		assertEquals(0x8080c0, c.color);
		assertEquals(0.5f, c.alpha, 0.001);
		// 300 lies past the last stop at 255, so no colour is found.
		assertNull(GradientUtil.findColor(sky, 300, null));

		// gradients by sun elevation, blended stop by stop (three stops against two: the last repeats)
		ArrayList<GradientStop> night = new ArrayList<GradientStop>();
		night.add(new GradientStop(0x000000, 0));
		night.add(new GradientStop(0x000000, 100));
		night.add(new GradientStop(0x202020, 255));
		GradientInterpolator byElevation = new GradientInterpolator(new InterpolationPoint[] {
				new InterpolationPoint(-10, night), new InterpolationPoint(10, sky)});
		ArrayList<GradientStop> dusk = byElevation.getCopy(0);
		assertEquals(3, dusk.size());
		// At elevation 0, halfway from -10 to 10, black and 0x000080 blend to 0x000040.
		assertEquals(0x000040, dusk.get(0).color);
		// Night's 100 and sky's 255 average to 177.5.
		assertEquals(177.5f, dusk.get(1).position, 0.001);
		// 0x20 and the repeated white's 0xff give 143.5, so 0x90.
		assertEquals(0x909090, dusk.get(2).color);
	}
}
