package rs.lib.time;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;

/**
 * a moment in time represented by date and time in gmt and a timezone.
 * <p>
 * dayPart <br/>
 * setLocalDay() sets dayPart to "day"; while dayPart is set, the stored local time is re-applied when the timeZone changes. <br/>
 * if set to null (by setGmt or setLocalTime) - local time is unaffected by timeZone setters (except for setLocalRealHour).
 * <p>
 * localLock <br/>
 * if enabled and the moment is not live, gmt is shifted on a timezone change so that local time stays the same.
 */
public class Moment {
    // time in gmt
    private long gmt=0;
    /**
     * Local time remembered for the day-part mode; setLocalDay() writes it and setTimeZone()
     * re-applies it, and getLocalTime() overwrites it with gmt plus the zone offset.
     */
    private long localTime=0;
    // time zone in hours
    private float timeZone=0;
    // time is live
    private boolean live = true;
    // local time is locked
    private boolean localLock = false;
    /**
     * Only "day" or null is ever assigned here; non-null makes setTimeZone() keep the stored local
     * time instead of the gmt.
     */
    private String dayPart = null;
    public Signal onChange;

    /**
     * True once listeners have seen the latest change; setters clear it, and dispatchChange()
     * fires only while it is false, so several edits collapse into one onChange.
     */
    private boolean notified=true;

    private final long DAY_MS = 24 * 60 * 60 * 1000;
    private long cachedDayStart = 0;
    /**
     * Zero until the first getCachedDayStart(), so the expiry check passes and the cache is
     * rebuilt on first use anyway because cachedDayStart is zero.
     */
    private float cacheExpireTime;

    public Moment() {
        this(0);
    }

    /**
     * a moment in time.
     * @param gmt ms since start of epoch in GMT coordinates
     */
    public Moment(long gmt) {
        this.gmt = gmt;
        this.onChange = new Signal();
    }

    public void goLive() {
        if (live) return;
        live = true;
        dayPart = null;
        // Going live changes the reported time even when gmt is untouched, so the flag must be
        // cleared before dispatching or listeners would not hear of it.
        clearNotified();
        dispatchChange();
    }

    public boolean isLive() {
        return live;
    }

    public void setTimeZone(float v) {
        if (Float.isNaN(v)) {
            Logger.logSevere("Moment.set-timeZone(), v=" + v);
            return;
        }

        // Exact float comparison; an unchanged zone neither marks a change nor shifts gmt.
        if (timeZone == v) return;
        clearNotified();
        if (localLock && !live) {
            // Shifting by the old minus the new offset keeps gmt plus zone constant; going from +2
            // to +3 hours moves gmt back 3,600,000 ms. A live moment is skipped because it reads
            // the clock instead of gmt.
            gmt += (long) ((timeZone - v) * 60 * (60 * 1000));
        }
        timeZone = v;
        cachedDayStart = 0;

        // Runs after timeZone is assigned, so the stored local time is turned into gmt with the
        // new offset.
        if (dayPart != null) {
            applyLocalTime(localTime);
        }
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setLocalLock(boolean v) {
        if (this.localLock == v) return;
        clearNotified();
        this.localLock = v;
    }

    public boolean getLocalLock() {
        return localLock;
    }

    public void setGmt(long v) {
        // Any value under one year of milliseconds (31,536,000,000) is rejected and logged,
        // leaving the moment and its live flag unchanged.
        if (v==0 || v<365*DAY_MS) {
            Crashlytics.setLong("gmt", v);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }
        live = false;
        dayPart = null;
        // live and dayPart are reset even when gmt is equal, but then no change is flagged, so a
        // live moment frozen at the same gmt does not notify.
        if (gmt==v) return;
        gmt=v;
        clearNotified();
    }

    /**
     * gmt time of this moment, the current time when the moment is live.
     */
    public long getCurrentGmt() {
        boolean myIsLive = live;
        if (myIsLive) {
            long nowGmt = TimeUtils.getNowGmt();
            // A zero clock is only logged; it is still returned, and TimeUtils.toLocal() throws on
            // zero.
            if (nowGmt == 0) {
                Crashlytics.logException(new IllegalStateException("gmt is NaN"));
            }
            return nowGmt;
        }
        if (gmt==0) {
            Crashlytics.setBool("myIsLive", myIsLive);
            Crashlytics.logException(new IllegalStateException("myGmt is NaN"));
        }
        return gmt;
    }

    public long getGmt() {
        return getCurrentGmt();
    }

    public void setLocalTime(long tims) {
        setLocalTimeMs(tims);
    }

    public void setLocalTimeMs(long timeMs) {
        if (timeMs < DAY_MS) {
            Crashlytics.setLong("localTimeMs", timeMs);
            Crashlytics.logException(new IllegalStateException("localTimeMs less than a day"));
        }
        // applyLocalTime() stops live mode; dayPart is cleared after it so the value is not tied
        // to a day part.
        applyLocalTime(timeMs);
        dayPart=null;
        dispatchChange();
    }

    public long getLocalTimeMs() {
        // Same as getLocalNow() for a numeric zone, but never uses the device zone when timeZone
        // is NaN.
        return getGmt() + (long) (timeZone * (60 * 60 * 1000));
    }

    public void applyLocalTime(long time) {
        live=false;
        long v = TimeUtils.toGmt(time, timeZone);
        if (v==0) Crashlytics.logException(new IllegalStateException("gmt is NaN"));
        // live is set to false before this return, so freezing at an equal gmt changes the mode
        // without flagging a change; setLocalTimeMs() still dispatches only if something else
        // cleared the flag.
        if (gmt==v) return;
        gmt=v;
        clearNotified();
    }

    /**
     * current local time with a timezone offset
     * @return local time
     */
    public long getLocalNow() {
        return TimeUtils.toLocal(getCurrentGmt(), timeZone);
    }

    /**
     * Reads the stored gmt even when the moment is live, and caches the result in localTime as a
     * side effect.
     */
    public long getLocalTime() {
        // gmt + timezone
        localTime = gmt+ (long)(timeZone*(60*60*1000));
        return localTime;
    }

    public long getCurrentLocalTime() {
        return live ? getLocalNow() : getLocalTime();
    }

    public long getLocalDate() {
        long t = getLocalNow();
        if (t<365*DAY_MS) {
            Crashlytics.setString("t", ""+t);
            Crashlytics.logException(new IllegalStateException("t < year"));
        }
        return TimeUtils.floorToDayIfSet(t);
    }

    public void setLocalDate(long date) {
        long time = getCurrentLocalTime();
        // Keeps the time of day; for example 15:30 gives 55,800,000 ms, which is added to the
        // midnight of the new date. Negative times give a negative remainder.
        long dayOffset = (long) Math.floor(time % (24 * 60 * 60 * 1000));
        applyLocalTime((long) Math.floor(date / (24 * 60 * 60 * 1000)) * 24 * 60 * 60 * 1000 + dayOffset);
    }

    public void setLocalDay(long date) {
        // Anchors the day at 15:00 local, for example floorToDay(date) plus 54,000,000 ms.
        long tims = TimeUtils.floorToDay(date) + 15 * 60 * 60 * 1000;

        // Skips the work only when the same day is already applied with a frozen moment; it does
        // not dispatch, so callers must call dispatchChange().
        if (live || !CoreUtil.equalsNullSafe(dayPart,"day") || localTime!=tims) {
            localTime = tims;
            applyLocalTime(tims);
            dayPart = "day";
            clearNotified();
        }
    }

    public String getDayPart() {
        return dayPart;
    }

    public void setLocalRealHour(float hour) {
        if (live) {
            // A live moment is first frozen at the current time so the new hour is applied to
            // today.
            gmt = TimeUtils.getNowGmt();
        }

        // This local variable hides the localTime field, so the field is untouched.
        long localTime = TimeUtils.toLocal(gmt, timeZone);

        long dayLocal = TimeUtils.floorToDayIfSet(localTime);
        long dayMs = 24 * 60 * 60 * 1000;
        long hourMs = (long) Math.floor(hour * (60 * 60 * 1000));
        if (hourMs >= dayMs) hourMs = dayMs - 1; // clamp to the last millisecond of the day so the date does not roll over
        gmt = TimeUtils.toGmt(dayLocal + hourMs, timeZone);
        // gmt has already been overwritten when this check fails, but live, dayPart and the notify
        // flag stay as they were.
        if (gmt==0 || gmt<365*DAY_MS) {
            Crashlytics.setLong("gmt", gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }
        live = false;
        dayPart = null;
        clearNotified();
        dispatchChange();
    }

    /**
     * return current local hour of the day, with its fraction
     */
    public float getLocalRealHour() {
        long time = getCurrentLocalTime();
        // For a local time before the epoch the remainder is negative, and so is the hour.
        long msInDay = time % (24*60*60*1000);
        return msInDay/(60.0f*60*1000);
    }

    public void assign(Moment mom) {
        if (mom==null) {
            Logger.logSevere("Moment.assign(), moment missing");
            return;
        }

        // equals() ignores localTime, dayPart and localLock, so those are compared here as well.
        if (this.equals(mom) && localLock == mom.localLock && localTime == mom.localTime
                && CoreUtil.equalsNullSafe(dayPart, mom.dayPart)) return;

        gmt = mom.gmt;
        // A bad gmt is logged and still copied.
        if (!mom.live && (gmt == 0 || gmt<365*DAY_MS)) {
            Crashlytics.setLong("gmt", gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
        }

        localTime = mom.localTime;
        live = mom.live;
        dayPart = mom.dayPart;
        timeZone = mom.timeZone;
        localLock = mom.localLock;

        // Forces a dispatch even if nothing differs beyond what equals() compares.
        notified = false;
        dispatchChange();
    }

    public boolean equals(Object obj) {
        // Casts without a check; any non-Moment throws ClassCastException and null throws
        // NullPointerException. hashCode is not overridden.
        Moment mom = (Moment) obj;
        if (live!=mom.live) return false;
        // Two live moments in the same zone show the same time, so their stored gmt is ignored.
        if (live && timeZone == mom.timeZone) {
            return true;
        }
        if (gmt != mom.gmt) return false;
        if (timeZone != mom.timeZone) return false;
        return true;
    }

    public boolean dispatchChange(){
        if (notified) return false;
        notified = true;
        this.onChange.dispatch(null);
        return true;
    }

    public String toString() {
        String output = "";
        if (isLive()) output += "live\n";
        output+="gmt="+ TimeUtils.formatDateTime(getCurrentGmt())+"\n";
        output+="local="+ TimeUtils.formatDateTime(getLocalNow())+"\n";
        output+="timeZone="+getTimeZone()+"\n";
        if (getLocalLock()) output+="localLock\n";
        output+="dayPart="+ dayPart+"\n";
        return output;
    }

    public boolean isToday() {
        long today = TimeUtils.getNowInZone(getTimeZone());
        return TimeUtils.daysBetween(getCurrentLocalTime(), today) == 0;
    }

    public boolean isTomorrow() {
        long today = TimeUtils.getNowInZone(getTimeZone());
        return TimeUtils.daysBetween(getCurrentLocalTime(), today+DAY_MS) == 0;
    }

    private void clearNotified() {
        notified = false;
    }

    /**
     * if you care that Moment object caches current day - this is the method to refresh cache
     */
    public void invalidateDayCache() {
        clearNotified();
        cachedDayStart = 0;
    }

    /**
     * return true if Moment object represents time in the cached current day
     * @return true if it's the same day
     */
    public boolean isOnCachedDay() {
        long todayStart = this.getCachedDayStart();
        long localTime = this.getCurrentLocalTime();
        return TimeUtils.daysBetween(localTime, todayStart) == 0;
    }

    public long getCachedDayStart() {
        // NaN never expires, so a cache filled in another way would stay until
        // invalidateDayCache().
        if (!Float.isNaN(cacheExpireTime) && cacheExpireTime <= System.currentTimeMillis()) {
            cachedDayStart = 0;
        }

        if (cachedDayStart == 0) {
            long now = TimeUtils.getNowInZone(this.timeZone);
            cachedDayStart = now;
            // Milliseconds left until local midnight; at 22:00 local that is 7,200,000. The expiry
            // is set against the device clock without the hour offset, so it can be off from the
            // zone clock.
            long timeToNextDay = DAY_MS - (now % DAY_MS);
            cacheExpireTime = System.currentTimeMillis() + timeToNextDay;
            cachedDayStart = TimeUtils.floorToDayIfSet(now);
        }
        return cachedDayStart;
    }

    public void setLive() {
        goLive();
    }

    /**
     * Marks the moment changed, so the next apply() tells the listeners.
     */
    public void invalidate() {
        clearNotified();
    }

    public boolean apply() {
        return dispatchChange();
    }

    public boolean isPaused() {
        return !live;
    }

    public long getTime() {
        return getCurrentLocalTime();
    }

    public long getNow() {
        return getCurrentLocalTime();
    }

    public long getCurrentTime() {
        return getCurrentLocalTime();
    }

    public long getTimeMs() {
        return getCurrentGmt();
    }
}
