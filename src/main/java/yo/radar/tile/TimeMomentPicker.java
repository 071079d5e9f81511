/*
 * Chooses which time moments, the animation frames, to show for a radar source from the server's
 * list of available time strings and its current index. pickMoments sends the 15-minute
 * precipitation feed, the regional radar feeds and all other sources to three separate strategies.
 * Each strategy returns the moments in list order with the frame at times.current marked isNow.
 * pickImageMoments returns null when a time in its range cannot be parsed.
 */
package yo.radar.tile;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import yo.radar.foreca.model.ForecaTimes;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class TimeMomentPicker {

    private static final String TAG = AppConfig.LOG_TAG + "::TimeMomentPicker";

    @Nullable
    public static List<TimeMoment> pickMoments(RadarSource source, ForecaTimes times) {
        switch (source) {
            case FORECA_PRECIP_FORECAST_15MIN:
                return pickPrecipMoments(times);

            case FORECA_AUSTRALIA_RADAR:
            case FORECA_JAPAN_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
                return pickRadarMoments(times);

            default:
                return pickImageMoments(source, times);
        }
    }

    /**
     * The current moment comes first. Walking backward, each earlier time at minute 0 or 30 with
     * zero seconds is inserted at the front while fewer than 7 moments are held, giving at most 6
     * past frames in chronological order. Walking forward, a time is appended while fewer than 10
     * are held, but only if it falls on a half hour and is at most 30 minutes after the last
     * picked moment. For example, after 12:00, a 12:30 entry is added but a 13:00 entry is
     * skipped, and the reference stays at 12:00.
     */
    private static List<TimeMoment> pickRadarMoments(ForecaTimes times) {
        ArrayList<TimeMoment> pickedMoments = new ArrayList<>();

        final List<String> availableMoments = times.available;

        // Now moment
        int cursor = times.current;
        Date startDate = ForecaTimes.parseTime(availableMoments.get(cursor));
        TimeMoment now = new TimeMoment(startDate.getTime());
        now.isNow = true;
        pickedMoments.add(now);

        // Add previous moments
        for(int i = cursor - 1; i >= 0; i--) {
            if(pickedMoments.size() < 7) {
                Date date = ForecaTimes.parseTime(availableMoments.get(i));
                boolean half = TimeUtils.getMinute(date.getTime()) == 0 || TimeUtils.getMinute(date.getTime()) == 30;
                if (half) {
                    int sec = TimeUtils.getSecond(date.getTime());
                    if (sec == 0) {
                        pickedMoments.add(0, new TimeMoment(date.getTime()));
                    }
                }
            }
        }

        // Add future moments
        for(int i = cursor + 1; i < availableMoments.size(); i++) {
            if(pickedMoments.size() < 10) {
                Date date = ForecaTimes.parseTime(availableMoments.get(i));
                boolean half = TimeUtils.getMinute(date.getTime()) == 0 || TimeUtils.getMinute(date.getTime()) == 30;
                // Read on each pass, so every accepted future frame becomes the reference for the
                // 30-minute check on the next one.
                TimeMoment lastMoment = pickedMoments.get(pickedMoments.size() - 1);
                boolean notFreshData = TimeUnit.MILLISECONDS.toMinutes(date.getTime() - lastMoment.getStartTime()) <= 30;
                if(notFreshData)
                    if (half) {
                        int sec = TimeUtils.getSecond(date.getTime());
                        if (sec == 0) // select only whole half hours
                            pickedMoments.add(new TimeMoment(date.getTime()));
                    }
            }
        }

        return pickedMoments;
    }

    /**
     * Takes the contiguous run of available times from offsetBack to offsetForw, inclusive, and
     * marks index current as now. For example, with current=5 and 20 available times, offsetBack=3
     * and offsetForw=min(9, 19)=9, giving 7 moments from index 3 to 9. Regional radar sources
     * reach further back, using offsetBack=max(current-6, 0) and a forward span of 6.
     */
    private static List<TimeMoment> pickImageMoments(RadarSource source, ForecaTimes times) {

        List<TimeMoment> pickedMoments = new ArrayList<>();
        int current = times.current;
        int maxBack = 4;
        int offsetBack = Math.max(current - 2, 0);
        if(source == RadarSource.FORECA_EU_RADAR || source == RadarSource.FORECA_NA_RADAR || source == RadarSource.FORECA_AUSTRALIA_RADAR || source == RadarSource.FORECA_JAPAN_RADAR) {
            maxBack = 6;
            offsetBack = Math.max(current - 6, 0);
        }

        // shift back by one so a previous frame is included
        if(offsetBack == current && current > 0)
            offsetBack = current - 1;

        // Clamped to the last index so the loop cannot read past the end of the list.
        int offsetForw = Math.min(current + maxBack, times.available.size() - 1);

        // at first we try to use maxBack frames back
        int back = maxBack;

        // if back offset is out of range
        if(offsetBack < 0) {

            // at first we reduce back level
            while(offsetBack < 0) {
                // Halves the back distance each pass until current - back is non-negative. The
                // forward end is then pushed out by the final back distance, clamped to the end of
                // the list.
                back = back >> 1;
                offsetBack = current - back;
            }

            offsetForw = Math.min(offsetForw + back, times.available.size() - 1);
        }

        for(int i = offsetBack; i <= offsetForw; i++) {

            Date date = times.getTimeAt(i);
            CoreUtil.assertNotNull(date, "date null for " + times.available.get(i));
            if (date == null) {
                Logger.logError(TAG, "onCapabilitiesLoaded: imageData date null for %s, position=%d", date, i);
                // Any unparsable time in the range makes the whole result null rather than a list
                // with a missing frame.
                return null;
            }

            TimeMoment moment = new TimeMoment(date.getTime());
            if(i == current)
                moment.isNow = true;

            pickedMoments.add(moment);
        }

        return pickedMoments;
    }

    /**
     * Builds up to 10 frames in three stages around the current moment. First, up to 4 earlier
     * whole-hour times are inserted at the front: the list may grow while it holds 4 or fewer, so
     * at most 5 entries result. Second, whole-hour times after now are appended while fewer than 7
     * are held, and cursor keeps the index of the last one added. Third, the list is filled to 10
     * with later times spaced at least 3 hours apart.
     */
    private static List<TimeMoment> pickPrecipMoments(ForecaTimes times) {

        ArrayList<TimeMoment> pickedMoments = new ArrayList<>();
        final List<String> availableMoments = times.available;

        // Now moment
        int initial = times.current;
        Date startDate = ForecaTimes.parseTime(availableMoments.get(initial));
        TimeMoment now = new TimeMoment(startDate.getTime());
        now.isNow = true;
        pickedMoments.add(now);

        // Add previous moments
        int cursor = initial;
        // Starts at the current index itself, but the strictly-earlier test skips it, so now is
        // never added twice.
        for(int i = cursor; i >= 0; i--) {
            if(pickedMoments.size() <= 4) {
                Date date = ForecaTimes.parseTime(availableMoments.get(i));
                if(date.getTime() < now.getStartTime()) {
                    int minute = TimeUtils.getMinute(date.getTime());
                    if (minute == 0) {
                        int sec = TimeUtils.getSecond(date.getTime());
                        if (sec == 0) {
                            pickedMoments.add(0, new TimeMoment(date.getTime()));
                        }
                    }
                }
            }
        }

        // add future forecast moments on whole hours, remembering the last picked position
        for(int i = initial; i < availableMoments.size(); i++) {
            if(pickedMoments.size() < 7) {
                Date date = ForecaTimes.parseTime(availableMoments.get(i));
                // The strictly-later test keeps the current moment, where the loop starts, from
                // being appended again.
                if(date.getTime() > now.getStartTime()) {
                        int minute = TimeUtils.getMinute(date.getTime());
                        if (minute == 0) {
                            int sec = TimeUtils.getSecond(date.getTime());
                            if (sec == 0) {
                                pickedMoments.add(new TimeMoment(date.getTime()));
                                cursor = i;
                            }
                        }
                }
            }
        }

        // add future moments with 3h delta
        long lastMoment = pickedMoments.get(pickedMoments.size() - 1).getStartTime();
        // Starts at the last whole-hour index picked, or at the current index if none was picked.
        // toHours truncates, so from 12:00 a 14:59 entry gives 2 hours and is skipped while 15:00
        // gives 3 and is added, which then becomes the new reference.
        for(int i = cursor; i < availableMoments.size(); i++) {
            if(pickedMoments.size() < 10) {
                Date date = ForecaTimes.parseTime(availableMoments.get(i));
                long hours = TimeUnit.MILLISECONDS.toHours(date.getTime() - lastMoment);
                if(hours >= 3) { // show one frame every 3 hours
                        pickedMoments.add(new TimeMoment(date.getTime()));
                        lastMoment = date.getTime();
                }
            }
        }

        return pickedMoments;
    }
}
