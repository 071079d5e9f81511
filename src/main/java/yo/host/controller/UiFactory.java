/*
 * Extends the library's root container with one extra font style, built once in the constructor.
 * Tooltips reuse the secondary text style instead of a style of their own.
 */
package yo.host.controller;

import rs.lib.text.cache.FontStyle;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.UiManager;

/**
 * The app's UI root: the library's font styles plus the big temperature figures and the tooltips.
 */
public class UiFactory extends RootContainer {
    private final FontStyle temperatureFontStyle;

    public UiFactory(UiManager uiManager) {
        super(uiManager);
        temperatureFontStyle = createStyle(36);
    }

    public FontStyle getTemperatureFontStyle() {
        return temperatureFontStyle;
    }

    public FontStyle getTooltipStyle() {
        return getSecondaryTextStyle();
    }
}
