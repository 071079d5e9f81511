// Stand-in for the app's DeskClock fork (AOSP provider.AlarmInstance by its name, no artifact exists):
// one scheduled ringing of an alarm, a row of the ClockProvider's "instances". getInstances(resolver,
// selection, args) lists the instances, getAlarmTime() is one instance's alarm time.
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmInstance {
    public static final String[] COLUMNS = {"_id", "alarm_id", "alarm_time", "alarm_state"};
    public static final int STATE_SCHEDULED = 0;
    public static final int STATE_SNOOZED = 1;
    public static final int STATE_FIRED = 2;

    public long id = -1;
    public long alarmId;
    public long time;
    public int state = STATE_SCHEDULED;

    public AlarmInstance(long alarmId, long time) {
        this.alarmId = alarmId;
        this.time = time;
    }

    private AlarmInstance(Cursor c) {
        id = c.getLong(0);
        alarmId = c.getLong(1);
        time = c.getLong(2);
        state = c.getInt(3);
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("alarm_id", alarmId);
        values.put("alarm_time", time);
        values.put("alarm_state", state);
        return values;
    }

    /** The provider keeps no SQL: a null selection (all instances) is the only one it answers. */
    public static List<AlarmInstance> getInstances(ContentResolver resolver, String selection, String... selectionArgs) {
        List<AlarmInstance> result = new ArrayList<>();
        Cursor c = resolver.query(ClockContract.InstancesColumns.contentUri, COLUMNS, selection, selection == null ? null : selectionArgs, null);
        if (c == null) return result;
        while (c.moveToNext()) result.add(new AlarmInstance(c));
        c.close();
        return result;
    }

    public Calendar getAlarmTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static AlarmInstance get(ContentResolver resolver, long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(ClockContract.InstancesColumns.contentUri, id), COLUMNS, null, null, null);
        if (c == null) return null;
        AlarmInstance instance = c.moveToFirst() ? new AlarmInstance(c) : null;
        c.close();
        return instance;
    }

    public static void add(ContentResolver resolver, AlarmInstance instance) {
        instance.id = ContentUris.parseId(resolver.insert(ClockContract.InstancesColumns.contentUri, instance.toValues()));
    }

    public static void update(ContentResolver resolver, AlarmInstance instance) {
        resolver.update(ContentUris.withAppendedId(ClockContract.InstancesColumns.contentUri, instance.id), instance.toValues(), null, null);
    }

    public static void delete(ContentResolver resolver, long id) {
        resolver.delete(ContentUris.withAppendedId(ClockContract.InstancesColumns.contentUri, id), null, null);
    }
}
