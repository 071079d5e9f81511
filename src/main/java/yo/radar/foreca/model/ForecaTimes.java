/*
 * Gson model of an image's times, held as strings plus the index of the current one; strings are
 * parsed with the web client's shared UTC format under its lock, and unparseable text gives null.
 */
package yo.radar.foreca.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.radar.foreca.api.ForecaWebClient;

public class ForecaTimes  {
	@SerializedName("available")
	public List<String> available;
	@SerializedName("current")
	public int current;

	@Nullable
	public String getCurrent() {
		// Returns null instead of throwing when the list is missing or empty or the index falls
		// outside 0..size-1, e.g. current 3 with three entries.
		if (available == null || available.isEmpty() || current < 0 || current > (available.size() - 1)) return null;
		return available.get(current);
	}



	@Nullable
	public Date getTimeAt(int pos) {
		return parseTime(available.get(pos));
	}

	@Nullable
	public static Date parseTime(String timeStr) {
		try {
			synchronized (ForecaWebClient.DATE_FORMAT) {
				return ForecaWebClient.DATE_FORMAT.parse(timeStr);
			}
		} catch (ParseException e) {
			return null;
		}
	}

}
