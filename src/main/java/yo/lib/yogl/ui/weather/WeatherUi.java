/*
 * Decides per error id whether a weather value is left out or shown as an error line, and builds
 * that line from the parameter name.
 */
package yo.lib.yogl.ui.weather;

import rs.lib.locale.RsLocale;

/**
 * How weather values with errors are shown: a parameter the provider does not give
 * ("notProvided") is skipped; other errors show the parameter name with "not available".
 * highlightPwsParams marks values that come from personal weather stations.
 */
public class WeatherUi {
	public static final String ERROR_NOT_PROVIDED = "notProvided";

	public boolean highlightPwsParams = false;

	public boolean skip(String errorId) {
		return ERROR_NOT_PROVIDED.equals(errorId);
	}

	public String formatErrorText(String name, String errorId) {
		// The text depends only on name, e.g. Wind gives "Wind: " followed by the localized
		// phrase.
		return name + ": " + RsLocale.localize("not available");
	}

	public void dispose() {
	}
}
