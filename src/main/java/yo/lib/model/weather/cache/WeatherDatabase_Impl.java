/*
 * Room database implementation for the single `weather` table. createOpenHelper gives a
 * RoomOpenHelper a delegate that creates the table, its unique index and Room's master table with
 * an identity hash, drops the table, forwards create and open events to registered callbacks, and
 * checks after a migration that the table on disk matches the expected columns and index. The
 * helper itself comes from the factory in the DatabaseConfiguration. clearAllTables empties the
 * table inside a transaction, and weatherDao lazily builds one DAO per database instance.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class WeatherDatabase_Impl extends WeatherDatabase {
  /**
   * Volatile so the double-checked locking in weatherDao sees a fully built DAO from other
   * threads.
   */
  private volatile WeatherDao _weatherDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's schema version is 1; the two hash strings after it are passed with the
    // delegate to RoomOpenHelper.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The row key is the three ids together, so inserting a row with the same locationId,
        // requestId and internalProviderId hits the same key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `weather` (`locationId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `internalProviderId` TEXT NOT NULL, `json` TEXT, `successfulDownloadTime` TEXT, `downloadTime` TEXT, `expireAgeSec` INTEGER NOT NULL, `error` TEXT, `stationId` TEXT, PRIMARY KEY(`locationId`, `requestId`, `internalProviderId`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_weather_locationId_requestId_internalProviderId` ON `weather` (`locationId`, `requestId`, `internalProviderId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4c121d62d8c477fe080b5e7eb66c6974\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `weather`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks may be null or empty; each is told in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up on it, and before
        // callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column takes name, type, not-null flag and position in the primary key: 1 to 3
        // follow the PRIMARY KEY order, 0 marks a non-key column.
        final HashMap<String, TableInfo.Column> _columnsWeather = new HashMap<String, TableInfo.Column>(9);
        _columnsWeather.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1));
        _columnsWeather.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 2));
        _columnsWeather.put("internalProviderId", new TableInfo.Column("internalProviderId", "TEXT", true, 3));
        _columnsWeather.put("json", new TableInfo.Column("json", "TEXT", false, 0));
        _columnsWeather.put("successfulDownloadTime", new TableInfo.Column("successfulDownloadTime", "TEXT", false, 0));
        _columnsWeather.put("downloadTime", new TableInfo.Column("downloadTime", "TEXT", false, 0));
        _columnsWeather.put("expireAgeSec", new TableInfo.Column("expireAgeSec", "INTEGER", true, 0));
        _columnsWeather.put("error", new TableInfo.Column("error", "TEXT", false, 0));
        _columnsWeather.put("stationId", new TableInfo.Column("stationId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeather = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeather = new HashSet<TableInfo.Index>(1);
        _indicesWeather.add(new TableInfo.Index("index_weather_locationId_requestId_internalProviderId", true, Arrays.asList("locationId", "requestId", "internalProviderId")));
        final TableInfo _infoWeather = new TableInfo("weather", _columnsWeather, _foreignKeysWeather, _indicesWeather);
        final TableInfo _existingWeather = TableInfo.read(_db, "weather");
        // Any difference in columns, foreign keys or indices stops opening with both table
        // descriptions in the message.
        if (! _infoWeather.equals(_existingWeather)) {
          throw new IllegalStateException("Migration didn't properly handle weather(yo.lib.model.weather.cache.WeatherCacheEntity).\n"
                  + " Expected:\n" + _infoWeather + "\n"
                  + " Found:\n" + _existingWeather);
        }
      }
    }, "4c121d62d8c477fe080b5e7eb66c6974", "fb76444a0bac3bd0c16de25f8c64324f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches only the `weather` table.
    return new InvalidationTracker(this, "weather");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `weather`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint then VACUUM reclaim space, and VACUUM runs only outside an enclosing
      // transaction, where SQLite allows it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WeatherDao weatherDao() {
    // Fast path without locking; the second null check inside the lock keeps two threads from each
    // building a DAO.
    if (_weatherDao != null) {
      return _weatherDao;
    } else {
      synchronized(this) {
        if(_weatherDao == null) {
          _weatherDao = new WeatherDao_Impl(this);
        }
        return _weatherDao;
      }
    }
  }
}
