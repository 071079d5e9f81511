/*
 * Declares the database operations on the location table: bulk insert and delete, a row count,
 * reading all rows and reading one row by id.
 */
package yo.lib.model.location.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface LocationDao {

	/**
	 * A row whose locationId already exists is replaced.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LocationEntity... entities);

	@Delete
	void deleteAll(LocationEntity... entities);

	@Query("SELECT COUNT(locationId) FROM location")
	int getCount();

	@Query("SELECT * FROM location")
	List<LocationEntity> getAll();

	@Query("SELECT * FROM location WHERE locationId LIKE :locationId LIMIT 1")
	LocationEntity getEntity(String locationId);
}
