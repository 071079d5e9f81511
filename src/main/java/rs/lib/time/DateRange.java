/*
 * Holds a start and an end time in ms and tests whether a time falls on any day between them,
 * comparing whole day numbers rather than exact instants.
 */
package rs.lib.time;

import rs.lib.Logger;

public class DateRange {
    public long start;
    public long end;

    public DateRange(long start, long end) {
        // Bad arguments are only logged; the range is still built with them.
        if (start==0 || end == 0) Logger.logSevere("DateRange(), parameters are missing");
        if (start > end) Logger.logSevere("DateRange(), \"start\" is more than \"end\"");
        this.start = start;
        this.end = end;
    }

    /**
     * @param tims unix time in ms
     */
    public boolean contains(long tims) {
        // Works on day numbers, so a time late on the end day is still inside even if end is early
        // that day.
        return TimeUtils.daysBetween(tims, start) >= 0 && TimeUtils.daysBetween(tims, end) <= 0;
    }

    public String toString() {
        return TimeUtils.formatDateTime(start) + " - " + TimeUtils.formatDateTime(end);
    }
}
