/*
 * Holds the theme values and one font built at construction, and apply() copies them into a
 * control. Changing focusedColor or minTouchSizeDp therefore affects only controls applied
 * afterwards.
 */
package rs.lib.ui.button;

import rs.lib.ScreenInfo;
import rs.lib.text.cache.FontStyle;

/**
 * Look shared by the controls of one stage, applied to each control when it is initialized: the
 * colour of focused controls, the smallest touch area, 48 dp square, and a default skin and label style.
 */
public class UiTheme {
    public int focusedColor = 0xFFFFFF;
    public float minTouchSizeDp = 48;
    private final FontStyle myFontStyle;

    public UiTheme(UiManager uiManager) {
        float density = Float.isNaN(ScreenInfo.density) ? 1 : ScreenInfo.density;
        // Same 18 dp scaling as RootContainer, with a NaN density counting as 1.
        myFontStyle = new FontStyle("sans-serif", Math.round(18 * density));
    }

    public void apply(Control control) {
        float density = Float.isNaN(ScreenInfo.density) ? 1 : ScreenInfo.density;
        control.focusedColor = focusedColor;
        // Density is read on every apply(); at density 2 the 48 dp minimum becomes 96 px in both
        // directions.
        control.minTouchWidth = minTouchSizeDp * density;
        control.minTouchHeight = minTouchSizeDp * density;
        // Controls made without a skin or label style get the theme's: a HighlightButton and the theme font.
        if (control instanceof Button2 && ((Button2) control).fontStyle == null) ((Button2) control).fontStyle = myFontStyle;
        if (control instanceof Button2 && ((Button2) control).getUpContent() == null) ((Button2) control).setUpContent(new HighlightButton());
        if (control instanceof ContentControl && ((ContentControl) control).getDefaultSkin() == null) ((ContentControl) control).setDefaultSkin(new HighlightButton());
    }

    public FontStyle getFontStyle() {
        return myFontStyle;
    }
}
