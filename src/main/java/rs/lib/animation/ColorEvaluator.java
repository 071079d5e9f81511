/*
 * Adapts ColorUtil.mix to the call Tween's holder makes with a fraction and two integer colors,
 * moving the fraction to the last argument.
 */
package rs.lib.animation;

import rs.lib.color.ColorUtil;

/**
 * Values of a color tween: 0xRRGGBB colors blended channel by channel.
 */
public class ColorEvaluator {
    public int evaluate(float fraction, int startColor, int endColor) {
        return ColorUtil.mix(startColor, endColor, fraction);
    }
}
