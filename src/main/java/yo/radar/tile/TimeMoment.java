/*
 * Represents one animation frame's instant in epoch milliseconds, with preformatted date and time
 * strings. Equality and hashing use only the start and end millis, so the public isNow marker does
 * not affect equality.
 */
package yo.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.CoreUtil;

/**
 * Represents frame point in time.
 */
public class TimeMoment {

    /**
     * HH:mm time shown for the frame, returned by getTimeString and used in tile key descriptions.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", new Locale("ru"));
    /**
     * The "yyyy-MM-dd HH:mm" pattern always yields 16 characters, which toString checks.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final long startMillis;
    private final long endMillis;
    private final String dateString;
    private final String timeString;

    public boolean isNow; // marks the current moment

    /**
     * Start and end are both set to the given instant, so a moment spans zero time.
     */
    public TimeMoment(long moment) {
        startMillis = moment - 0L;
        endMillis = moment + 0L;
        dateString = DATE_FORMAT.format(new Date(startMillis));
        timeString = TIME_FORMAT.format(startMillis);
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /**
     * Adds the boxed hashes of start and end. Moments that are equal have identical millis and
     * therefore the same hash.
     */
    @Override
    public int hashCode() {
        return ((Long)startMillis).hashCode() + ((Long)endMillis).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        TimeMoment other = (TimeMoment)obj;
        return startMillis == other.getStartMillis() && endMillis == other.getEndMillis();
    }

    /**
     * Checks that the cached date string is 16 characters long before formatting it with the isNow
     * flag.
     */
    @Override
    public String toString() {
        String dateString = this.dateString;
        if(dateString.length() != 16) {
            CoreUtil.assertTrue(dateString.length() == 16, "Invalid format " + dateString);
        }

        return String.format("%s, isNow=%b", dateString, isNow);
    }

    public String getTimeString() {
        return timeString;
    }

    public long getStartTime() {
        return startMillis;
    }
}
