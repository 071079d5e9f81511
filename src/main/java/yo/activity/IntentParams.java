/*
 * Reads launch parameters from an Intent. The locationId extra is taken first. For a VIEW intent
 * with data other than "error", a missing id is then sought as geoname_id in JSON data or as the
 * location_id query parameter of a matching http weather link. Non-JSON data goes to dataText, and
 * date and time are parsed from their string extras for every intent.
 */
package yo.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.FileUtil;

public class IntentParams {
	/**
	 * Matches an http host followed by /weather and any tail, so the query string is included.
	 */
	private static final Pattern weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", 2);
	public String locationId;
	public long date;
	public long time;
	public String dataText;

	public IntentParams() {
	}

	public void parse(Intent intent) {
		String action = intent.getAction();
		String dataString = intent.getDataString();
		this.locationId = intent.getStringExtra("locationId");
		if ("android.intent.action.VIEW".equals(action) && dataString != null && !CoreUtil.equalsNullSafe(dataString, "error")) {
			JSONObject json = null;
			// An explicit extra wins; the data is searched for an id only when the extra is
			// absent.
			if (this.locationId == null) {
				try {
					json = new JSONObject(dataString);
					this.locationId = JsonUtil.getString(json, "geoname_id");
				} catch (JSONException e) {
					// A parse failure leaves json null, which marks the data as non-JSON for the
					// dataText step.
					json = null;
				}

				if (this.locationId == null && dataString.indexOf("http://") != -1) {
					Uri uri = Uri.parse(dataString);
					if (weatherUrlPattern.matcher(dataString).matches()) {
						this.locationId = uri.getQueryParameter("location_id");
					}
				}
			}

			// Non-JSON data is kept as text unless it is a link or an image name
			if (json == null) {
				this.dataText = dataString != null && (dataString.indexOf("http://") == 0 || dataString.indexOf("https://") == 0 || FileUtil.isImageName(dataString)) ? null : dataString;
			}
		}

		// Runs for every intent, whether or not it is a VIEW intent.
		this.date = TimeUtils.parseDate(intent.getStringExtra("date"));
		this.time = TimeUtils.parseDateTime(intent.getStringExtra("time"));
	}
}
