/*
 * Keeps one process-wide Room database named "location.db", built by init with the app context and
 * timed in the log. Callers must run init before geti, which returns null until then; later init
 * calls do nothing.
 */
package yo.lib.model.location.database;

import android.arch.persistence.room.Room;
import android.content.Context;

import rs.lib.App;
import rs.lib.Logger;

public class LocationDatabaseHolder {
	private static final String LOG_TAG = "LocationDatabaseHolder";
	private LocationDatabase myDatabase;
	private Context myContext;
	private static LocationDatabaseHolder outInstance;

	private LocationDatabaseHolder() {
		myContext = App.getInstance().getContext();
	}

	public static void init() {
		if (outInstance == null) {
			outInstance = new LocationDatabaseHolder();
			outInstance.initializeDatabase();
		}
	}

	public LocationDatabase getDatabase() {
		return myDatabase;
	}

	/**
	 * The start and end times bracket only the build call, so the logged duration covers that step
	 * alone.
	 */
	private void initializeDatabase() {
		long started = System.currentTimeMillis();
		String databaseName = "location.db";
		Logger.logFormatted(LOG_TAG, "initializeDatabase: %s ...", databaseName);
		myDatabase = Room.databaseBuilder(myContext, LocationDatabase.class, databaseName).build();
		long time = System.currentTimeMillis() - started;
		Logger.logFormatted(LOG_TAG, "initializeDatabase: finished in time %d ms", time);
	}

	public static LocationDatabaseHolder geti() {
		return outInstance;
	}
}
