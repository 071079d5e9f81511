/*
 * Reads and writes WeatherCacheEntity rows of the weather table through Room. The constructor
 * builds one insertion and one deletion adapter, each holding a single SQL statement and binding
 * an entity's fields to its placeholders by position; insertAll and deleteAll run them inside a
 * transaction. getAll and getEntity read rows through a cursor, turn stored strings back into
 * objects with EntityTypeConverter, and fill a new entity through its setters. As a result, the
 * setters' null checks and the download time correction apply to every row read.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import rs.lib.LoadError;

import yo.lib.model.weather.WeatherModel;

@SuppressWarnings("unchecked")
public class WeatherDao_Impl implements WeatherDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWeatherCacheEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWeatherCacheEntity;

  public WeatherDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWeatherCacheEntity = new EntityInsertionAdapter<WeatherCacheEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert with an existing key triple delete the old row and write the
        // new one; saving location L, "current", "" twice leaves one row holding the later values.
        return "INSERT OR REPLACE INTO `weather`(`locationId`,`requestId`,`internalProviderId`,`json`,`successfulDownloadTime`,`downloadTime`,`expireAgeSec`,`error`,`stationId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherCacheEntity value) {
        // Placeholder positions 1 to 9 follow the column list in the query above, so changing one
        // requires changing the other. Null values are bound as SQL NULL.
        if (value.getLocationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocationId());
        }
        if (value.getRequestId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRequestId());
        }
        if (value.getInternalProviderId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInternalProviderId());
        }
        final String _tmp;
        // The weather model is stored as its converted string; a null conversion result leaves the
        // column NULL.
        _tmp = EntityTypeConverter.stringFromWeatherModel(value.getWeatherModel());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getSuccessfulDownloadTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSuccessfulDownloadTime());
        }
        if (value.getDownloadTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDownloadTime());
        }
        // expireAgeSec is an int and has no null case.
        stmt.bindLong(7, value.getExpireAgeSec());
        final String _tmp_1;
        // The error is stored as its converted string, or NULL.
        _tmp_1 = EntityTypeConverter.errorToString(value.getError());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getStationId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStationId());
        }
      }
    };
    this.__deletionAdapterOfWeatherCacheEntity = new EntityDeletionOrUpdateAdapter<WeatherCacheEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches all three key columns with =, unlike the LIKE matching in getEntity.
        return "DELETE FROM `weather` WHERE `locationId` = ? AND `requestId` = ? AND `internalProviderId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherCacheEntity value) {
        // Bound in the same order as the WHERE clause: location, request, provider.
        if (value.getLocationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocationId());
        }
        if (value.getRequestId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRequestId());
        }
        if (value.getInternalProviderId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInternalProviderId());
        }
      }
    };
  }

  @Override
  public void insertAll(WeatherCacheEntity... entities) {
    // setTransactionSuccessful is reached only if the insert did not throw. endTransaction in
    // finally then commits, or otherwise rolls back, so a batch is written completely or not at
    // all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWeatherCacheEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(WeatherCacheEntity... entities) {
    __db.beginTransaction();
    try {
      // Each entity gets its own delete; one without a matching row removes nothing.
      __deletionAdapterOfWeatherCacheEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WeatherCacheEntity> getAll() {
    final String _sql = "SELECT * FROM weather";
    // The query takes no arguments; the pooled query object is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop. A missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("requestId");
      final int _cursorIndexOfInternalProviderId = _cursor.getColumnIndexOrThrow("internalProviderId");
      final int _cursorIndexOfWeatherModel = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfSuccessfulDownloadTime = _cursor.getColumnIndexOrThrow("successfulDownloadTime");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("downloadTime");
      final int _cursorIndexOfExpireAgeSec = _cursor.getColumnIndexOrThrow("expireAgeSec");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfStationId = _cursor.getColumnIndexOrThrow("stationId");
      // An empty table gives an empty list, not null.
      final List<WeatherCacheEntity> _result = new ArrayList<WeatherCacheEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WeatherCacheEntity _item;
        // Starts from the no-argument constructor, so every field comes from the row;
        // setLocationId and the other key setters assert their values are non-null.
        _item = new WeatherCacheEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _item.setLocationId(_tmpLocationId);
        final String _tmpRequestId;
        _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        _item.setRequestId(_tmpRequestId);
        final String _tmpInternalProviderId;
        _tmpInternalProviderId = _cursor.getString(_cursorIndexOfInternalProviderId);
        _item.setInternalProviderId(_tmpInternalProviderId);
        final WeatherModel _tmpWeatherModel;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfWeatherModel);
        _tmpWeatherModel = EntityTypeConverter.weatherModelFromString(_tmp);
        _item.setWeatherModel(_tmpWeatherModel);
        final String _tmpSuccessfulDownloadTime;
        _tmpSuccessfulDownloadTime = _cursor.getString(_cursorIndexOfSuccessfulDownloadTime);
        // A stored time later than now plus one second comes back as the current time, while the
        // row keeps its stored value until the entity is written again.
        _item.setSuccessfulDownloadTime(_tmpSuccessfulDownloadTime);
        final String _tmpDownloadTime;
        _tmpDownloadTime = _cursor.getString(_cursorIndexOfDownloadTime);
        _item.setDownloadTime(_tmpDownloadTime);
        final int _tmpExpireAgeSec;
        _tmpExpireAgeSec = _cursor.getInt(_cursorIndexOfExpireAgeSec);
        _item.setExpireAgeSec(_tmpExpireAgeSec);
        final LoadError _tmpError;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfError);
        // The stored error string is turned back into a LoadError.
        _tmpError = EntityTypeConverter.fromString(_tmp_1);
        _item.setError(_tmpError);
        final String _tmpStationId;
        _tmpStationId = _cursor.getString(_cursorIndexOfStationId);
        _item.setStationId(_tmpStationId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both cleanups run even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public WeatherCacheEntity getEntity(final String locationId, final String requestId,
      final String internalProviderId) {
    // In SQLite, LIKE ignores ASCII letter case and treats % and _ in the arguments as wildcards.
    // LIMIT 1 returns at most the first matching row.
    final String _sql = "SELECT * FROM weather WHERE locationId LIKE ? AND requestId LIKE ? AND internalProviderId LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null argument binds NULL, and LIKE NULL matches no row, so the result is then null.
    if (locationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, locationId);
    }
    _argIndex = 2;
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    _argIndex = 3;
    if (internalProviderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, internalProviderId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("requestId");
      final int _cursorIndexOfInternalProviderId = _cursor.getColumnIndexOrThrow("internalProviderId");
      final int _cursorIndexOfWeatherModel = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfSuccessfulDownloadTime = _cursor.getColumnIndexOrThrow("successfulDownloadTime");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("downloadTime");
      final int _cursorIndexOfExpireAgeSec = _cursor.getColumnIndexOrThrow("expireAgeSec");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfStationId = _cursor.getColumnIndexOrThrow("stationId");
      final WeatherCacheEntity _result;
      // With no matching row the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new WeatherCacheEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _result.setLocationId(_tmpLocationId);
        final String _tmpRequestId;
        _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        _result.setRequestId(_tmpRequestId);
        final String _tmpInternalProviderId;
        _tmpInternalProviderId = _cursor.getString(_cursorIndexOfInternalProviderId);
        _result.setInternalProviderId(_tmpInternalProviderId);
        final WeatherModel _tmpWeatherModel;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfWeatherModel);
        _tmpWeatherModel = EntityTypeConverter.weatherModelFromString(_tmp);
        _result.setWeatherModel(_tmpWeatherModel);
        final String _tmpSuccessfulDownloadTime;
        _tmpSuccessfulDownloadTime = _cursor.getString(_cursorIndexOfSuccessfulDownloadTime);
        // Download times read here pass through the same correction as in getAll.
        _result.setSuccessfulDownloadTime(_tmpSuccessfulDownloadTime);
        final String _tmpDownloadTime;
        _tmpDownloadTime = _cursor.getString(_cursorIndexOfDownloadTime);
        _result.setDownloadTime(_tmpDownloadTime);
        final int _tmpExpireAgeSec;
        _tmpExpireAgeSec = _cursor.getInt(_cursorIndexOfExpireAgeSec);
        _result.setExpireAgeSec(_tmpExpireAgeSec);
        final LoadError _tmpError;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfError);
        _tmpError = EntityTypeConverter.fromString(_tmp_1);
        _result.setError(_tmpError);
        final String _tmpStationId;
        _tmpStationId = _cursor.getString(_cursorIndexOfStationId);
        _result.setStationId(_tmpStationId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
