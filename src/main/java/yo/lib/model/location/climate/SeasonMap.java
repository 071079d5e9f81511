/*
 * Holds a yearly sequence of season changes parsed from text such as
 * "03.01:spring/06.01:summer/12.01:winter" and answers which season applies at a given time. parse
 * turns each slash-separated token into a SeasonMapItem dated within a fixed reference year.
 * findSeasonIndex finds the item in effect for a time and caches recent answers.
 * findClosestSeasonToDate picks the nearer neighbour of an item by day distance. The valid season
 * ids and their display names sit in static tables filled at class load.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import com.crashlytics.android.Crashlytics;

import rs.lib.BoundedInsertionQueue;
import rs.lib.Logger;
import rs.lib.time.CalendarUtils;
import rs.lib.time.TimeUtils;

public class SeasonMap {
	public static ArrayList<String> SEASONS = new ArrayList<String>();
	public static HashMap<String, String> SEASON_NAMES = new HashMap<String, String>();
	public static String SEASON_WINTER = "winter";
	public static String SEASON_SPRING = "spring";
	public static String SEASON_SUMMER = "summer";
	public static String SEASON_AUTUMN = "autumn";
	public static String SEASON_NAKED = "naked";

	private String myText;

	static {
		SEASONS.add(SEASON_WINTER);
		SEASONS.add(SEASON_SPRING);
		SEASONS.add(SEASON_SUMMER);
		SEASONS.add(SEASON_AUTUMN);
		SEASONS.add(SEASON_NAKED);
		SEASON_NAMES.put(SEASON_WINTER, "Winter");
		SEASON_NAMES.put(SEASON_SPRING, "Spring");
		SEASON_NAMES.put(SEASON_SUMMER, "Summer");
		SEASON_NAMES.put(SEASON_AUTUMN, "Autumn");
		SEASON_NAMES.put(SEASON_NAKED, "Naked");
	}

	public SeasonMap(String text) {
		if (text != null) parse(text);
		myText = text;
	}

	public void parse(String text) {
		myText = text;
		mySequence = new ArrayList<SeasonMapItem>();

		String[] tokens = text.split("/");
		int to = 0;
		long prevTime = 0;
		for (int ti = 0; ti < tokens.length; ti++) {
			String t = tokens[ti];
			int columnIndex = t.indexOf(":");

			// A lone token may be a bare season id such as "winter", which yields one undated
			// item. In a longer list, every token needs a date.
			if (columnIndex == -1) {
				if (tokens.length == 1) {
					columnIndex = 0;
				} else {
					Logger.logSevere("format error, column is missing, titem  " + t);
					continue;
				}
			}

			String tdate = null;
			if (columnIndex != 0) {
				tdate = t.substring(0, columnIndex);
			}

			if (columnIndex != 0) {
				t = t.substring(columnIndex + 1);
			}

			// Tokens with an unknown id are logged and dropped, so the sequence can be shorter
			// than the token count.
			if (!isValidSeasonId(t)) {
				Logger.logSevere("seasonId is invalid, value: " + t);
				continue;
			}

			if (tdate != null) {
				int dotIndex = tdate.indexOf(".");
				if (dotIndex == -1) {
					Logger.logSevere("format error, dot is missing, tdate  " + tdate);
					continue;
				}

				int month;
				int dayOfMonth;

				try {
					month = Integer.valueOf(tdate.substring(0, dotIndex));
					dayOfMonth = Integer.valueOf(tdate.substring(dotIndex + 1));
				} catch (NumberFormatException e) {
					Logger.logSevere("date format error, tdate  " + tdate);
					continue;
				}

				// Counts whole days from TimeUtils.referenceTime to the given month and day using
				// 2013's month lengths, then adds two hours. "03.01" gives daysBeforeMonth(3,
				// 2013) days.
				long time = TimeUtils.referenceTime + (TimeUtils.daysBeforeMonth(month, 2013) + dayOfMonth - 1) * 24L * 3600 * 1000 + 3600000L * 2;
				SeasonMapItem item = new SeasonMapItem(time, t);

				// When daysBetween(prevTime, time) is not negative, to steps back one, so the item
				// goes in before the previous one instead of after it. findClosestSeasonToDate
				// relies on daysBetween counting first minus second; with that,
				// "12.01:winter/03.01:spring" puts winter at 0 and then spring at 0, giving
				// spring, winter.
				if (prevTime != 0) {
					long daysInBetween = TimeUtils.daysBetween(prevTime, time);
					if (daysInBetween >= 0) to--;
				}
				mySequence.add(to, item);
				to++;

				prevTime = time;
			} else {
				// Undated items get date 0 and are appended at the end.
				SeasonMapItem item = new SeasonMapItem(0, t);
				mySequence.add(item);
			}
		}
	}

	private BoundedInsertionQueue myDateToSeasonIndexCache;

	public int findSeasonIndex(long time) {
		BoundedInsertionQueue cache = myDateToSeasonIndexCache;
		if (cache == null) {
			int maxSize = 2;
			cache = new BoundedInsertionQueue(maxSize);
			myDateToSeasonIndexCache = cache;
		}

		String dateString = TimeUtils.formatDateTime(time);
		float result = Float.NaN;

		Object fromCache = cache.get(dateString);
		if (fromCache != null && fromCache instanceof Float) {
			result = (Float) fromCache;
		}

		// NaN marks a cache miss. An empty sequence also yields NaN; that value is stored but
		// recomputed on every call, and (int) NaN gives 0.
		if (Float.isNaN(result)) {
			result = findSeasonIndexImpl(time);
			if (cache.size() > 2) cache.poll();
			cache.add(dateString, Float.valueOf(result));
		}

		return (int) result;
	}

	/**
	 * Returns the index just before the first item that compareDates ranks after time, or the last
	 * index when no item is. If the very first item is already later, i drops to -1 and (-1 + 3) %
	 * 3 wraps it to 2 in a three-item list, so the time falls in the last item's season.
	 */
	private float findSeasonIndexImpl(long time) {
		List<SeasonMapItem> seq = mySequence;
		if (seq.size() == 0) {
			Logger.logSevere("SeasonMap.findSeasonIndex(), " + "season sequence is empty");
			return Float.NaN;
		}

		int i;
		for (i = 0; i < seq.size(); i++) {
			SeasonMapItem item = seq.get(i);

			int dateCompare = TimeUtils.compareDates(time, item.date, false);
			if (dateCompare < 0) {
				i--;
				i = (i + seq.size()) % seq.size();
				return i;
			}
		}
		return seq.size() - 1;
	}

	public int findSeasonIndexForId(String seasonId) {
		List<SeasonMapItem> seq = mySequence;
		for (int i = 0; i < seq.size(); i++) {
			SeasonMapItem item = seq.get(i);
			if (item.seasonId.equals(seasonId)) return i;
		}
		return -1;
	}

	/**
	 * Picks whichever neighbour of fromIndex has its month and day nearer to time, measuring the
	 * left one backwards and the right one forwards; a tie goes right. Returns copies, so callers
	 * can change them without touching the sequence.
	 */
	public SeasonMapItem findClosestSeasonToDate(int fromIndex, long time) {
		List<SeasonMapItem> seq = getSequence();
		if (seq == null) Logger.logSevere("season sequence is missing");
		if (seq.size() == 0) {
			Logger.logSevere("season sequence is empty");
			return null;
		}
		if (seq.size() == 1) return new SeasonMapItem(seq.get(fromIndex));

		int leftIndex = (fromIndex - 1 + seq.size()) % seq.size();
		SeasonMapItem leftItem = new SeasonMapItem(seq.get(leftIndex));
		// With two items, the left and right neighbours are the same index, since (f - 1 + 2) % 2
		// equals (f + 1) % 2.
		if (seq.size() == 2) return leftItem;
		int rightIndex = (fromIndex + 1) % seq.size();
		SeasonMapItem rightItem = new SeasonMapItem(seq.get(rightIndex));

		Calendar cal = CalendarUtils.getThreadCalendar();
		cal.setTimeInMillis(leftItem.date);
		int leftDay = cal.get(Calendar.DAY_OF_MONTH);
		int leftMonth = cal.get(Calendar.MONTH);
		cal.setTimeInMillis(rightItem.date);
		int rightDay = cal.get(Calendar.DAY_OF_MONTH);
		int rightMonth = cal.get(Calendar.MONTH);

		cal.setTimeInMillis(time);
		// Moves time onto the left item's month and day, and if that lands after time
		// it goes back a year so prevDelta counts days since.
		cal.set(Calendar.MONTH, leftMonth);
		cal.set(Calendar.DAY_OF_MONTH, leftDay);
		long deltaDays = TimeUtils.daysBetween(time, cal.getTimeInMillis());
		if (deltaDays < 0) {
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
			deltaDays = TimeUtils.daysBetween(time, cal.getTimeInMillis());
		}

		if (deltaDays < 0 || deltaDays > 366) {
			Crashlytics.logException(new IllegalStateException("unexpected prevDelta value, prevDelta=" + deltaDays));
		}

		long prevDelta = deltaDays;
		// The calendar still holds the year set for the left item. If the right date then falls
		// before time, it moves a year on, so nextDelta counts days until that date.
		cal.set(Calendar.MONTH, rightMonth);
		cal.set(Calendar.DAY_OF_MONTH, rightDay);

		deltaDays = TimeUtils.daysBetween(cal.getTimeInMillis(), time);
		if (deltaDays < 0) {
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
			deltaDays = TimeUtils.daysBetween(cal.getTimeInMillis(), time);
		}

		long nextDelta = deltaDays;
		if (nextDelta < 0 || nextDelta > 366) {
			Logger.logSevere("unexpected nextDelta value, nextDelta=" + nextDelta);
		}

		boolean isFromLeft = prevDelta < nextDelta;
		return isFromLeft ? leftItem : rightItem;
	}

	public String getText() {
		return myText;
	}

	public List<SeasonMapItem> getSequence() {
		return mySequence;
	}

	private List<SeasonMapItem> mySequence;
	private String myName;

	public String getName() {
		return myName;
	}

	public void setName(String name) {
		myName = name;
	}

	/**
	 * The copy re-parses the stored text, so its name is not carried over.
	 */
	@Override
	public SeasonMap clone() {
		return new SeasonMap(myText);
	}

	public static Boolean isValidSeasonId(String seasonId) {
		return SEASONS.contains(seasonId);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (myName != null) {
			sb.append(myName);
			sb.append(", ");
		}

		for (SeasonMapItem item : mySequence) {
			if (sb.length() != 0) {
				sb.append("/");
			}
			sb.append(item.toString());
		}

		return sb.toString();
	}

}
