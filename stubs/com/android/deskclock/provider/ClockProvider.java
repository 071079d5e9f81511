// Stand-in for the app's DeskClock fork (AOSP provider.ClockProvider by its name, no artifact exists):
// the content provider of the alarms ("alarms", "alarms/#") and their instances ("instances",
// "instances/#") under the authority Host sets through ClockContract.setAuthority. The rows live in
// the options JSON through the app's AlarmStorage, so there is no SQL and a row is reached by its id
// only.
package com.android.deskclock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.host.build.settings.AlarmStorage;

public class ClockProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isInstances(Uri uri) {
        return "instances".equals(uri.getPathSegments().get(0));
    }

    private static JSONObject getRow(boolean instances, long id) {
        return instances ? AlarmStorage.getAlarmInstance(id) : AlarmStorage.getAlarm(id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (selection != null) throw new IllegalArgumentException("Selection not supported: " + selection);
        boolean instances = isInstances(uri);
        String[] columns = instances ? AlarmInstance.COLUMNS : Alarm.COLUMNS;
        JSONArray rows;
        if (uri.getPathSegments().size() > 1) {
            rows = new JSONArray().put(getRow(instances, ContentUris.parseId(uri)));
        } else {
            rows = instances ? AlarmStorage.getAlarmInstances(false) : AlarmStorage.getAlarms(false);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            Object[] values = new Object[columns.length];
            for (int j = 0; j < columns.length; j++) values[j] = row.opt(columns[j]);
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean instances = isInstances(uri);
        JSONObject row = put(new JSONObject(), values);
        long id = instances ? AlarmStorage.addAlarmInstance(row) : AlarmStorage.addAlarm(row);
        // AlarmStorage keys the rows by id; the id is kept in the row too, as listing drops the keys.
        store(instances, id, put(row, "_id", id));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean instances = isInstances(uri);
        long id = ContentUris.parseId(uri);
        JSONObject row = getRow(instances, id);
        if (row == null) return 0;
        store(instances, id, put(row, values));
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean instances = isInstances(uri);
        long id = ContentUris.parseId(uri);
        if (instances) AlarmStorage.removeAlarmInstance(id); else AlarmStorage.removeAlarm(id);
        notifyChange(instances);
        // Gives 1 even when no row had this id, whereas the AOSP ClockProvider returns the number
        // of rows it deleted.
        return 1;
    }

    private void store(boolean instances, long id, JSONObject row) {
        if (instances) AlarmStorage.updateAlarmInstance(id, row); else AlarmStorage.updateAlarm(id, row);
        notifyChange(instances);
    }

    private void notifyChange(boolean instances) {
        getContext().getContentResolver().notifyChange(instances ? ClockContract.InstancesColumns.contentUri : ClockContract.alarmsUri, null);
    }

    private static JSONObject put(JSONObject row, ContentValues values) {
        for (String key : values.keySet()) put(row, key, values.get(key));
        return row;
    }

    private static JSONObject put(JSONObject row, String key, Object value) {
        try {
            return row.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
