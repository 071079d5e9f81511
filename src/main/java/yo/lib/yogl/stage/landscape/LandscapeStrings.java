/*
 * Holds fixed share text, a download link and a message saying the app is needed to open a
 * landscape.
 */
package yo.lib.yogl.stage.landscape;

public class LandscapeStrings {

	public static final String SHARE_DOWNLOAD_YOWINDOW_TEXT = "Download Examplesoft Forecast";
	public static final String SHARE_DOWNLOAD_YOWINDOW_URL = "https://share.examplesoft.example/download";
	public static final String SHARE_APP_REQUIRED_TO_OPEN_LANDSCAPE = "Examplesoft Forecast app required to open the landscape.";

}
