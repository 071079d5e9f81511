/*
 * Builds four sans-serif font styles once, in the constructor, by scaling dp sizes with
 * ScreenInfo.density, and hands them out through getters. A later density change does not resize
 * them.
 */
package rs.lib.ui.button;

import rs.lib.ScreenInfo;
import rs.lib.text.cache.FontStyle;

/**
 * The UI root of a stage's UiManager: it provides the font styles the controls are built with,
 * sized in density-independent pixels. Apps extend it with their own styles.
 */
public class RootContainer {
    protected final UiManager uiManager;
    private final FontStyle myFontStyle;
    private final FontStyle mySecondaryTextStyle;
    private final FontStyle myMediumFontStyle;
    private final FontStyle mySmallFontStyle;

    public RootContainer(UiManager uiManager) {
        this.uiManager = uiManager;
        myFontStyle = createStyle(18);
        mySecondaryTextStyle = createStyle(14);
        myMediumFontStyle = createStyle(16);
        mySmallFontStyle = createStyle(12);
    }

    public void dispose() {
    }

    /**
     * Example: density 2.625 turns 18 dp into round(47.25) = 47 px, and a NaN density counts as 1,
     * giving 18 px. This is called from the constructor, so a subclass override runs before the
     * subclass's own fields are set.
     */
    protected FontStyle createStyle(float sizeDp) {
        float density = Float.isNaN(ScreenInfo.density) ? 1 : ScreenInfo.density;
        return new FontStyle("sans-serif", Math.round(sizeDp * density));
    }

    public FontStyle getFontStyle() {
        return myFontStyle;
    }

    public FontStyle getSecondaryTextStyle() {
        return mySecondaryTextStyle;
    }

    public FontStyle getMediumFontStyle() {
        return myMediumFontStyle;
    }

    public FontStyle getSmallFontStyle() {
        return mySmallFontStyle;
    }
}
