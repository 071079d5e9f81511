/*
 * One entry of a season sequence: a season id plus an optional date, where date 0 means undated.
 * toString writes "MM.DD:id", or only the id when the item is undated.
 */
package yo.lib.model.location.climate;

import rs.lib.time.TimeUtils;

public class SeasonMapItem {
	public long date;
	public String seasonId;

	public SeasonMapItem(SeasonMapItem source) {
		SeasonMapItem item = source;
		date = item.date;
		seasonId = item.seasonId;
	}

	public SeasonMapItem(long date, String seasonId) {
		this.date = date;
		this.seasonId = seasonId;
	}

	@Override
	public String toString() {
		String result = "";

		if (date != 0) {
			result = formatDate(date) + ":";
		}
		result += seasonId;
		return result;
	}

	private String formatDate(long time) {
		int month = TimeUtils.getMonth(time);
		int dayOfMonth = TimeUtils.getDayOfMonth(time);
		// The month is printed as getMonth plus one, padded to two digits.
		return TimeUtils.padTwoDigits(month + 1) + "." + TimeUtils.padTwoDigits(dayOfMonth);
	}

}
