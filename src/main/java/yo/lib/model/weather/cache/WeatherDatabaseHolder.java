/*
 * Keeps one process-wide Room weather cache database and guards each DAO call against the cache
 * being wiped or outdated. init builds the singleton and opens the database, and geti hands it
 * out, returning null before init. Every public data method is synchronized and first runs
 * dropDatabaseIfCacheCleared, which looks for a marker file in the app cache directory; when the
 * marker is gone it sends an analytics event, closes and deletes the database if it is open, and
 * reinitializes. initializeDatabase also deletes the database when the version stored in shared
 * preferences is below VERSION, then builds it and recreates the marker. DAO exceptions are logged
 * and reported, and the reading methods then return null.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.List;

import rs.lib.Logger;
import rs.lib.App;

import yo.lib.skyeraser.util.FileDeleter;

public class WeatherDatabaseHolder {
    public static final String LOG_TAG = "WeatherDatabaseHolder";
    /**
     * Name of the marker file in the cache directory; its absence is taken to mean the cache
     * directory was cleared, so the database is rebuilt.
     */
    private static final String CACHE_FILE = "weather_database_marker_file";
    private static final String PREF_WEATHER_CACHE_VERSION = "pref_weather_cache_version";
    /**
     * Raising this forces a one-time wipe: a fresh install reads the default 0, 0 < 2, so the
     * database is deleted and 2 is stored.
     */
    public static final int VERSION = 2;
    private static WeatherDatabaseHolder ourInstance;
    private final Context myContext;
    private WeatherDatabase myDatabase;

    /**
     * A second call returns early, so the Context from the first call is kept for the life of the
     * process.
     */
    @MainThread
    public static void init(Context context) {
        if (ourInstance != null) return;
        ourInstance = new WeatherDatabaseHolder(context);
        ourInstance.initializeDatabase();
    }

    public static WeatherDatabaseHolder geti() {
        return ourInstance;
    }

    private WeatherDatabaseHolder(Context context) {
        log("init");
        myContext = context;
    }

    @Nullable
    public synchronized List<WeatherCacheEntity> getAll() {
        // Must run before myDatabase is read on the next line, because it may close and replace
        // myDatabase.
        dropDatabaseIfCacheCleared();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            return dao.getAll();
        }
        catch (Exception e) {
            Logger.log("getAll: error", e);
            reportError("getAll", e);
            return null;
        }
    }

    public synchronized void insertAll(WeatherCacheEntity... entities) {
        dropDatabaseIfCacheCleared();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            dao.insertAll(entities);
        }
        catch (Exception e) {
            Logger.log("insertAll: error", e);
            reportError("insertAll", e);
        }
    }

    public synchronized void deleteAll(WeatherCacheEntity... entities) {
        dropDatabaseIfCacheCleared();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            dao.deleteAll(entities);
        }
        catch (Exception e) {
            Logger.log("deleteAll: error", e);
            reportError("deleteAll", e);
        }
    }

    @Nullable
    public synchronized WeatherCacheEntity getEntity(String locationId, String requestId, String internalProviderId) {
        dropDatabaseIfCacheCleared();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            return dao.getEntity(locationId, requestId, internalProviderId);
        }
        catch (Exception e) {
            Logger.log("getEntity: error", e);
            reportError("getEntity", e);
            return null;
        }
    }

    /**
     * Packs the operation name, exception message and full stack trace into one
     * semicolon-separated text for Logger.error.
     */
    private void reportError(String name, Exception e) {
        log("reportError: operation=%s, error=%s", name, e);
        String text = "operation: " + name + ";"
                + "exception: " + e.getMessage() + ";"
                + "stacktrace: " + Log.getStackTraceString(e);
        Logger.error("MomentWeather database operation error", text);
    }

    @Deprecated
    private void initializeDatabaseOld() {
        if (myDatabase != null) {
            if (!useCacheFolder()) return;
            // in cache folder?
            File cacheFile = getDatabaseCacheFile();
            if (cacheFile.exists()) return;
            log("initializeDatabase: database file missing!");
            myDatabase.close();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
        int version = prefs.getInt(PREF_WEATHER_CACHE_VERSION, 0);

        if (version < VERSION) {
            deleteDatabase();
            prefs.edit().putInt(PREF_WEATHER_CACHE_VERSION, VERSION).commit();
        }

        long t = System.currentTimeMillis();
        String name = getDatabaseName();
        log("initializeDatabase: %s ...", name);

        myDatabase = Room.databaseBuilder(myContext, WeatherDatabase.class, name).build();
        Logger.log(LOG_TAG, "initializeDatabase: finished in time %d ms", System.currentTimeMillis() - t);
    }

    /**
     * Any existing marker is deleted first, so a fresh one is always created through
     * FileDeleter.createFile with the name and cache folder path.
     */
    private void createMarkerFile() {
        Logger.log(LOG_TAG, "createMarkerFile");
        File cacheFolder = myContext.getCacheDir();
        File file = new File(cacheFolder, CACHE_FILE);
        if (file.exists()) {
            file.delete();
        }
        FileDeleter.createFile(CACHE_FILE, cacheFolder.getAbsolutePath());
    }

    /**
     * Deletes by the same location rule as getDatabaseName, so the file removed is the one Room
     * opens.
     */
    private void deleteDatabase() {
        log("deleteDatabase");
        if (WeatherDatabaseHolder.useCacheFolder()) {
            File file = getDatabaseCacheFile();
            file.delete();
        } else {
            myContext.deleteDatabase(getDatabaseName());
        }
    }

    /**
     * Gives an absolute path under the cache directory when the cache folder is used, otherwise
     * the bare name "weather.db".
     */
    private String getDatabaseName() {
        if (useCacheFolder()) {
            return getDatabaseCacheFile().getAbsolutePath();
        }
        return "weather.db";
    }

    private File getDatabaseCacheFile() {
        File cacheFolder = myContext.getCacheDir();
        File file = new File(cacheFolder, "weather.db");
        return file;
    }

    private void dropDatabaseIfCacheCleared() {
        File cacheFolder = myContext.getCacheDir();
        File markerFile = new File(cacheFolder, CACHE_FILE);
        if (markerFile.exists()) return;
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory("weather cache").setAction("dropDatabaseIfCacheCleared()").build();
        App.getInstance().getTracker().send(builder.build());

        Logger.log(LOG_TAG, "dropDatabaseIfCacheCleared: cache file missing. Clearing database ...");
        // Only an open database is closed and deleted; otherwise the files are left and
        // initializeDatabase simply builds again.
        WeatherDatabase database = myDatabase;
        if (database != null && database.isOpen()) {
            database.close();
            myDatabase = null;
            deleteDatabase();
        }
        // Reinitializing recreates the marker, so later calls return at the exists check until the
        // cache is cleared again.
        initializeDatabase();
    }

    private void initializeDatabase() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
        int version = prefs.getInt(PREF_WEATHER_CACHE_VERSION, 0);

        // Deleting before the build lets Room create the current schema from scratch rather than
        // open stale files.
        if (version < VERSION) {
            deleteDatabase();
            WeatherDatabase database = this.myDatabase;
            if (database != null) {
                database.close();
                myDatabase = null;
            }
            // commit writes synchronously, so the new version is stored before the database is
            // built.
            prefs.edit().putInt(PREF_WEATHER_CACHE_VERSION, VERSION).commit();
        }

        long t = System.currentTimeMillis();
        String name = getDatabaseName();
        log("initializeDatabase: %s ...", name);

        myDatabase = Room.databaseBuilder(myContext, WeatherDatabase.class, name).build();

        // The marker is created after the build, so a failure while building leaves no marker and
        // the next call tries again.
        createMarkerFile();
        Logger.log(LOG_TAG, "initializeDatabase: finished in time %d ms", System.currentTimeMillis() - t);
    }

    private void log(String s, Object... args) {
        Logger.log(LOG_TAG, String.format(s, args));
    }

    private static boolean useCacheFolder() {
        return false;
    }
}
