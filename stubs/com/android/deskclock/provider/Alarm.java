// Stand-in for the app's DeskClock fork (AOSP provider.Alarm by its name, no artifact exists): one
// alarm of the alarm list (time, repeat days, enabled) as a row of the ClockProvider's "alarms".
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Alarm {
    public static final String[] COLUMNS = {"_id", "hour", "minutes", "daysofweek", "enabled"};

    public long id = -1;
    public int hour;
    public int minutes;
    /** Bit (Calendar.DAY_OF_WEEK - 1) set = the alarm repeats on that day; 0 = rings once. */
    public int daysOfWeek;
    public boolean enabled = true;

    public Alarm(int hour, int minutes) {
        this.hour = hour;
        this.minutes = minutes;
    }

    private Alarm(Cursor c) {
        id = c.getLong(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = c.getInt(3);
        enabled = c.getInt(4) != 0;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("daysofweek", daysOfWeek);
        values.put("enabled", enabled ? 1 : 0);
        return values;
    }

    public boolean isRepeating() {
        return daysOfWeek != 0;
    }

    public boolean isDayOn(int calendarDay) {
        return (daysOfWeek & (1 << (calendarDay - 1))) != 0;
    }

    public void setDayOn(int calendarDay, boolean on) {
        int bit = 1 << (calendarDay - 1);
        daysOfWeek = on ? daysOfWeek | bit : daysOfWeek & ~bit;
    }

    /** The first time after now at the alarm's hour and minutes, on one of its days if it repeats. */
    public Calendar getNextAlarmTime(Calendar now) {
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) next.add(Calendar.DAY_OF_YEAR, 1);
        while (isRepeating() && !isDayOn(next.get(Calendar.DAY_OF_WEEK))) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next;
    }

    public static List<Alarm> getAlarms(ContentResolver resolver) {
        List<Alarm> result = new ArrayList<>();
        Cursor c = resolver.query(ClockContract.alarmsUri, COLUMNS, null, null, null);
        if (c == null) return result;
        while (c.moveToNext()) result.add(new Alarm(c));
        c.close();
        return result;
    }

    public static Alarm getAlarm(ContentResolver resolver, long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(ClockContract.alarmsUri, id), COLUMNS, null, null, null);
        if (c == null) return null;
        Alarm alarm = c.moveToFirst() ? new Alarm(c) : null;
        c.close();
        return alarm;
    }

    public static void addAlarm(ContentResolver resolver, Alarm alarm) {
        alarm.id = ContentUris.parseId(resolver.insert(ClockContract.alarmsUri, alarm.toValues()));
    }

    public static void updateAlarm(ContentResolver resolver, Alarm alarm) {
        resolver.update(ContentUris.withAppendedId(ClockContract.alarmsUri, alarm.id), alarm.toValues(), null, null);
    }

    public static void deleteAlarm(ContentResolver resolver, long id) {
        resolver.delete(ContentUris.withAppendedId(ClockContract.alarmsUri, id), null, null);
    }
}
