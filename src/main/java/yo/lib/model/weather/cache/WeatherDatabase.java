/*
 * Room builds the database from this class and hands out the weather table's DAO through
 * weatherDao().
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

/**
 * Schema version 1 with the single weather table.
 */
@Database(entities = WeatherCacheEntity.class, version = 1)
public abstract class WeatherDatabase extends RoomDatabase {
    public abstract WeatherDao weatherDao();
}
