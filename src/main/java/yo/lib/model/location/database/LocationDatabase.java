/*
 * Room database at schema version 1, holding only location entities and reached through
 * locationDao.
 */
package yo.lib.model.location.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = LocationEntity.class, version = 1)
public abstract class LocationDatabase extends RoomDatabase {
	public abstract LocationDao locationDao();
}
