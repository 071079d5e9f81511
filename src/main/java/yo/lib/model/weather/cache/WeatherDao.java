/*
 * Room generates these queries on the weather table: batch writes and deletes, a full read, and a
 * lookup by three key strings.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * Room data access for the weather table, keyed by location, request and provider.
 */
@Dao
public interface WeatherDao {

    /**
     * A row that conflicts with a stored one on a key replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(WeatherCacheEntity... entities);

    @Delete
    void deleteAll(WeatherCacheEntity... entities);

    @Query("SELECT * FROM weather")
    List<WeatherCacheEntity> getAll();

    /**
     * Gives the first matching row, or null when no row matches.
     */
    @Query("SELECT * FROM weather WHERE locationId LIKE :locationId AND requestId LIKE :requestId AND internalProviderId LIKE :internalProviderId LIMIT 1")
    WeatherCacheEntity getEntity(String locationId, String requestId, String internalProviderId);
}
