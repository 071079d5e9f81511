/*
 * Implements the location DAO over a Room database. Two statement adapters write and delete rows,
 * and three query methods read rows back into LocationEntity objects. Writes run inside a
 * transaction. Reads acquire a pooled query and read the cursor, then close the cursor and release
 * the query in finally. The json column passes through EntityTypeConverter in both directions, so
 * a row whose JSON fails to parse comes back with a null locationInfo.
 */
package yo.lib.model.location.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import yo.lib.model.location.LocationInfo;

@SuppressWarnings("unchecked")
public class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLocationEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLocationEntity;

  /**
   * Both adapters are built once per DAO and tied to this database.
   */
  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds locationId to placeholder 1 and the JSON text of locationInfo to placeholder 2,
    // binding null where a value is null. INSERT OR REPLACE overwrites any existing row with the
    // same key.
    this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `location`(`locationId`,`json`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        if (value.locationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.locationId);
        }
        final String _tmp;
        _tmp = EntityTypeConverter.stringFromLocationInfo(value.locationInfo);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    // Deletion matches on locationId alone; the stored JSON plays no part.
    this.__deletionAdapterOfLocationEntity = new EntityDeletionOrUpdateAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `location` WHERE `locationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        if (value.locationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.locationId);
        }
      }
    };
  }

  @Override
  public void insertAll(LocationEntity... entities) {
    // One transaction covers all the entities. If an insert throws, setTransactionSuccessful is
    // skipped and endTransaction discards the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(LocationEntity... entities) {
    __db.beginTransaction();
    try {
      // Deletes each entity by its id inside one transaction, in the same way insertAll inserts.
      __deletionAdapterOfLocationEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(locationId) FROM location";
    // The 0 is the number of bound arguments; getEntity acquires with 1 for its single
    // placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // A COUNT query returns one row, but the fallback still gives 0 if the cursor is empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocationEntity> getAll() {
    final String _sql = "SELECT * FROM location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indices are looked up by name once, before the loop; a missing column throws.
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfLocationInfo = _cursor.getColumnIndexOrThrow("json");
      // The list is presized to the cursor's row count.
      final List<LocationEntity> _result = new ArrayList<LocationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationEntity _item;
        _item = new LocationEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _item.locationId = _tmpLocationId;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
        final LocationInfo _tmpLocationInfo;
        _tmpLocationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
        _item.locationInfo = _tmpLocationInfo;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocationEntity getEntity(String locationId) {
    // LIKE compares the id as a pattern, and LIMIT 1 keeps only the first matching row.
    final String _sql = "SELECT * FROM location WHERE locationId LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (locationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, locationId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfLocationInfo = _cursor.getColumnIndexOrThrow("json");
      final LocationEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new LocationEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _result.locationId = _tmpLocationId;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
        final LocationInfo _tmpLocationInfo;
        _tmpLocationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
        _result.locationInfo = _tmpLocationInfo;
      } else {
        // No matching row gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
