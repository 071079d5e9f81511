/*
 * Holds fixed timestamps, built with TimeUtils.fromYmd, that NewYearMonitor compares against the
 * stage moment to decide when the snowman and garlands appear.
 */
package yo.lib.yogl.stage.landscape.monitors;

import rs.lib.time.TimeUtils;

public class NewYear {
	public static final long CHRISTMAS_START = TimeUtils.fromYmd(2009, 12, 12);
	public static final long CHRISTMAS_END = TimeUtils.fromYmd(2009, 12, 26);
	public static final long NY_START = TimeUtils.fromYmd(2009, 12, 29);
	public static final long NY_END = TimeUtils.fromYmd(2010, 1, 10);
	public static final long CIS_NY_END = TimeUtils.fromYmd(2010, 1, 15);

	public static long AVERAGE_SUMMER_START = TimeUtils.fromYmd(2009, 6, 1);
	
}
