/*
 * Holds one cached weather result as a row of the weather table and as an in-memory object,
 * identified by location, request kind and provider together. Download times are kept as formatted
 * strings, and every setter for them passes the value through correctDownloadTime, so a time more
 * than a second ahead of now becomes now; this also applies when the DAO fills an entity from a
 * row through these setters. isExpired compares the age of the last successful download with a
 * fixed limit per request kind, while isUpdated and getNextUpdateTime derive a deadline from
 * expireAgeSec through WeatherManager.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherModel;

@TypeConverters(EntityTypeConverter.class)
@Entity(tableName = "weather", primaryKeys = { "locationId", "requestId", "internalProviderId"}, indices = {@Index(value = {"locationId", "requestId", "internalProviderId"}, unique = true)})
public class WeatherCacheEntity implements Cloneable {

    // The weather model is stored in the "json" column, turned to and from a string by
    // EntityTypeConverter.
    @ColumnInfo(name = "json")
    private WeatherModel m_weather;

    @ColumnInfo(name = "stationId")
    private String stationId;

    @NonNull
    @ColumnInfo(name = "locationId")
    private String locationId = "";

    @NonNull
    @ColumnInfo(name = "requestId")
    private String requestId = "";

    @NonNull
    @ColumnInfo(name = "internalProviderId")
    private String internalProviderId = ""; //NonNull plus empty string will make possible to use this value as a part of a primary key and ensure a uniqueness


    // 3600000 ms is one hour, the age limit for requestId "current".
    private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = 3600000L;
    // 28800000 ms is eight hours, the age limit for requestId "forecast".
    private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = 28800000L;

    public WeatherCacheEntity() {
        // an empty constructor needed for Entity
    }

    @Ignore
    public WeatherCacheEntity(@NonNull String locationId, @NonNull String requestId, String providerId) {
        CoreUtil.assertNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
        CoreUtil.assertNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
        // A missing provider is stored as "" so it can still be part of the key; getProviderId
        // turns "" back into null.
        this.internalProviderId = providerId != null ? providerId : "";
    }

    @NonNull
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(@NonNull String locationId) {
        CoreUtil.assertNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(@NonNull String requestId) {
        CoreUtil.assertNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
    }

    @NonNull
    public String getInternalProviderId() {
        return internalProviderId;
    }

    public void setInternalProviderId(@NonNull String internalProviderId) {
        CoreUtil.assertNotNull(internalProviderId, "providerId can NOT be null");
        this.internalProviderId = internalProviderId;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }


    // Example: a successful download at 10:00 checked at 11:30 gives an age of 5400000 ms, which
    // is expired for "current" but not for "forecast".
    public boolean isExpired(){
        long gmt = TimeUtils.getNowGmt();
        long downloadTime = getSuccessfulDownloadTimeAsDate();
        // With no successful download time the entity counts as expired, before the request kind
        // is looked at.
        if (downloadTime == 0){
            return true;
        }
        long age = gmt - downloadTime;
        long expiredLimit = 0L;
        if ("current".equals(requestId)) {
            expiredLimit = CURRENT_WEATHER_AGE_EXPIRED_MS;
        } else if ("forecast".equals(requestId)) {
            expiredLimit = FORECAST_WEATHER_AGE_EXPIRED_MS;
        }
        else {
            // Any requestId other than "current" or "forecast" makes this call throw, so only
            // those two kinds may use isExpired.
            throw new IllegalStateException("Unexpected requestId=" + requestId);
        }

        // The comparison is strict, so an entry exactly at the limit is not yet expired.
        return age > expiredLimit;
    }

    public boolean isUpdated() {
        // True from the last successful download up to and including the next update time; with a
        // next update at 12:10, a check at 12:10 still returns true and 12:11 returns false.
        long next = getNextUpdateTime();
        if (next == 0) return false; // next not set
        long gmt = TimeUtils.getNowGmt();
        return gmt <= next;
    }

    /**
     * Returns GMT time of the next update in ms, or 0 when there was no successful download.
     */
    @Nullable
    public long getNextUpdateTime() {
        if (successfulDownloadTime == null) {
            return 0;
        }
        long gmt = TimeUtils.parseDateTime(successfulDownloadTime);
        // The delay comes back in seconds and is scaled to ms; for example a delay of 600 after a
        // successful download at 12:00 puts the next update at 12:10.
        long updateDelaySec = WeatherManager.getUpdateDelaySec(getExpireAgeSec());
        return gmt + updateDelaySec * 1000L;
    }

    @ColumnInfo(name = "downloadTime")
    private String downloadTime;

    @ColumnInfo(name = "expireAgeSec")
    private int expireAgeSec;

    @ColumnInfo(name = "successfulDownloadTime")
    private String successfulDownloadTime;

    @ColumnInfo(name = "error")
    private LoadError error;

    /**
     * Transient flag, not stored in the database.
     */
    @Ignore
    private boolean savePending;

    public String getDownloadTime() {
        return downloadTime;
    }

    @Nullable
    public long getDownloadTimeAsDate(){
        // A null or empty string yields 0 instead of being parsed.
        if (TextUtils.isEmpty(downloadTime)){
            return 0;
        }
        else {
            return TimeUtils.parseDateTime(downloadTime);
        }
    }
    
    @Override
    public Object clone() {
        // getProviderId turns "" into null and the constructor turns null back into "", so the key
        // triple is kept.
        WeatherCacheEntity y = new WeatherCacheEntity(locationId, requestId, getProviderId());
        // The copy shares the same weather model and error objects rather than copies, and
        // savePending starts out false. downloadTime is assigned directly, while
        // successfulDownloadTime goes through its setter and is corrected again.
        y.setWeatherModel(m_weather);
        y.downloadTime = downloadTime;
        y.setSuccessfulDownloadTime(successfulDownloadTime);
        y.setExpireAgeSec(expireAgeSec);
        y.setError(error);
        y.setStationId(stationId);
        return y;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append(super.toString());
        // hasJson reports whether a weather model is set.
        string.append(String.format(": location=%s, request=%s, provider=%s, hasJson=%b", locationId, requestId, internalProviderId, (m_weather != null)));
        return string.toString();
    }
    
    public int getExpireAgeSec() {
        return expireAgeSec;
    }

    public void setExpireAgeSec(int expireAgeSec) {
        this.expireAgeSec = expireAgeSec;
    }

    @Nullable
    public LoadError getError() {
        return error;
    }

    public void setError(LoadError error) {
        this.error = error;
    }

    public String getSuccessfulDownloadTime() {
        return successfulDownloadTime;
    }

    public long getSuccessfulDownloadTimeAsDate(){
        if (TextUtils.isEmpty(successfulDownloadTime)){
            return 0;
        }
        else {
            return TimeUtils.parseDateTime(successfulDownloadTime);
        }
    }

    public void setSuccessfulDownloadTime(String value) {
        successfulDownloadTime = correctDownloadTime(value);
    }

    // Like the String overload, this one applies the future-time correction to the converted
    // value.
    public void setSuccessfulDownloadTime(long value) {
        String string = EntityTypeConverter.downloadTimeToString(value);
        setSuccessfulDownloadTime(string);
    }

    public void setDownloadTime(String value) {
        downloadTime = correctDownloadTime(value);
    }

    public void setDownloadTime(long value) {
        String string = EntityTypeConverter.downloadTimeToString(value);
        setDownloadTime(string);
    }

    private String correctDownloadTime(String timeString) {
        long gmt = TimeUtils.getNowGmt();
        // A null or empty string parses to 0, which skips the correction and is returned
        // unchanged.
        long time = (TextUtils.isEmpty(timeString)) ? 0L : TimeUtils.parseDateTime(timeString);
        // One second of tolerance is allowed: with now at 12:00:00.000, a time of 12:00:00.500 is
        // kept, while 12:00:02 is replaced by the formatted current time and reported.
        if (time != 0L && time > gmt + 1000L) {
            // download time is in the future, replace it with the current time
            String newTime = TimeUtils.formatDateTime(gmt);
            Logger.analyticsAssertLabeled("WeatherCacheEntity.correctDownloadTime(). Download time is in the future",
                    "gmt=" + gmt + ", downloadTime=" + time + ", downloadTimeString=" + timeString + ", correctedTime=" + newTime +
                            ", trace...\n" + CoreUtil.currentStackTrace()
            );
            timeString = newTime;
        }
        return timeString;
    }

    public WeatherModel getWeatherModel() {
        return m_weather;
    }

    public void setWeatherModel(WeatherModel value) {
        m_weather = value;
    }

    @Nullable
    public String getProviderId() {
        return ("".equals(internalProviderId)) ? null : internalProviderId;
    }

    public boolean isSavePending() {
        return savePending;
    }

    public void setSavePending(boolean savePending) {
        this.savePending = savePending;
    }

    // Single-method callback that receives an entity.
    public interface Callback {
        void run(WeatherCacheEntity entity);
    }
}
