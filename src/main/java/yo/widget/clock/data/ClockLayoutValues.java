/*
 * Plain public fields with no logic: the date pattern, time zone, alarm text and flags, and the
 * text sizes chosen for one layout pass.
 */
package yo.widget.clock.data;

/**
 * Values for one clock widget build, filled by ClockDataBuilder.
 */
public class ClockLayoutValues {
    public int dayOffset;
    public String timeZone;
    public String datePattern;
    public String alarmText;
    public boolean hasAlarm;
    public boolean showAlarm;
    public int dateTextSize;
    public int timeTextSize;
    public int amPmTextSize;
    public boolean ampmVisible;
    public boolean locationBelow;
}
