/*
 * Boolean switches the widget configurator reads to show optional sections.
 */
package yo.widget;

public class WidgetFlags {

    @Deprecated
    public boolean showLocation;
    public boolean showFontSection;
    public boolean showControls;
    public boolean hourFormat;
}
