/*
 * Room entity for the location table; the LocationInfo column is converted to and from JSON text
 * by the EntityTypeConverter of this package.
 */
package yo.lib.model.location.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;

import yo.lib.model.location.LocationInfo;

/**
 * One row of the location table: the location id and its LocationInfo stored as JSON.
 */
@Entity(tableName = "location", indices = {@Index(value = {"locationId"}, unique = true)})
@TypeConverters(EntityTypeConverter.class)
public class LocationEntity {
	// Primary key, also under a unique index, so there is one row per location id.
	@PrimaryKey
	@NonNull
	@ColumnInfo(name = "locationId")
	public String locationId;

	// Non-null, so a row always carries its info.
	@NonNull
	@ColumnInfo(name = "json")
	public LocationInfo locationInfo;

	/**
	 * Set while the entity waits for the next save; not stored.
	 */
	@Ignore
	public boolean savePending;
}
