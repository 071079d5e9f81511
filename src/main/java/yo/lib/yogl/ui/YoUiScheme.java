/*
 * Names UI scheme keys as string constants and fixes an accent color value.
 */
package yo.lib.yogl.ui;

public class YoUiScheme {
	public final static String DARK_BACKGROUND_COLOR = "darkBackgroundColor";
	public final static String HIGHLIGHT_BACKGROUND_COLOR = "highlightColor";
	public final static String MINOR_COLOR = "minorColor";

	
	public final static int ACCENT_COLOR_VALUE= 0xfc5052;
}
