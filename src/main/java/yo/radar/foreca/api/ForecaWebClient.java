/*
 * Wraps the Foreca API for blocking calls made from worker threads: fetching capabilities and tile
 * bytes, each guarded by a lazily obtained bearer token. The token sits in one volatile field
 * shared by all threads; authenticate replaces it under the instance lock, and a 401 reply
 * triggers a refresh so later calls use the new token while the failing call still returns null.
 * Every executed request sends an analytics download event labelled by its kind. The shared UTC
 * date format is also used by the model classes, so every use of it is synchronized on the format
 * object.
 */
package yo.radar.foreca.api;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import rs.lib.App;
import rs.lib.net.HttpLoader;

import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.foreca.model.ForecaToken;
import yo.radar.tile.RadarServerConfig;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class ForecaWebClient {

	/**
	 * Built once per client from the radar server config's base URL, with Gson for JSON bodies and
	 * the app's shared HTTP client.
	 */
	private final ForecaApi api = new Retrofit.Builder().baseUrl(RadarServerConfig.getInstance().getBaseUrl())
			.addConverterFactory(GsonConverterFactory.create())
			.client(HttpLoader.getSharedClient())
			.build()
			.create(ForecaApi.class);

	/**
	 * SimpleDateFormat is not thread safe, so callers lock on this object; in UTC with a literal
	 * Z, epoch 0 formats as 1970-01-01T00:00:00Z.
	 */
	public static final SimpleDateFormat DATE_FORMAT;
	static {
		String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		SimpleDateFormat sf = new SimpleDateFormat(pattern, new Locale("en"));
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		DATE_FORMAT = sf;
	}

	public static final String TAG = AppConfig.LOG_TAG + "::ForecaWebClient";

	private volatile ForecaToken token;

	@Nullable
	/**
	 * Must be called from background thread
	 */
	@WorkerThread
	public ForecaCapabilities getCapabilities() {
		ForecaToken currentToken = token;
		// The field is read once into a local; if it is empty, authenticate runs and the field is
		// read again, returning null when either step yields no token, since another thread may
		// have cleared it in between.
		if (currentToken == null && (!authenticate() || (currentToken = token) == null)) {
			return null;
		}
		Call<ForecaCapabilities> capsCall = api.fetchCapabilities(currentToken.getAuthHeader());
		Logger.logVerbose(TAG, "getCapabilities: %s", capsCall.request().url());
		try {
			Response<ForecaCapabilities> resp = capsCall.execute();
			trackEvent("caps");
			if (resp == null) {
				Logger.logError(TAG, "getCapabilities: resp null");
				return null;
			}
			Logger.logVerbose(TAG, "getCapabilities: resp code=%d", resp.code());
			if (resp.isSuccessful()) {
				return resp.body();
			}
			// A 401 refreshes the token for later calls, but this call still returns null.
			if (resp.code() == 401) {
				authenticate();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Must be called from background thread
	 */
	public byte[] getTile(int x, int y, int z, int id, long time) {

		ForecaToken currentToken = token;
		if (currentToken == null && (!authenticate() || (currentToken = token) == null)) {
			return null;
		}
		Date date = new Date(time);
		String timeString;
		// Locked because the same format object is used by ForecaTimes.parseTime on other threads.
		synchronized (DATE_FORMAT) {
			timeString = DATE_FORMAT.format(date);
		}
		Call<ResponseBody> tileCall = api.fetchTile(z, x, y, timeString, id, currentToken.getAuthHeader());
		try {
			Logger.logVerbose(TAG, "getTile: %s", tileCall.request().url());
			Response<ResponseBody> resp = tileCall.execute();
			trackEvent("tile");
			String debugParams = String.format("x=%d, y=%d, z=%d, id=%d %s", x, y, z, id, timeString);
			if (resp == null) {
				Logger.logError(TAG, "getTile: %s resp null", debugParams);
				return null;
			}
			Logger.logVerbose(TAG, "getTile: resp code=%d for %s", resp.code(), debugParams);
			if (resp.isSuccessful()) {
				return resp.body().bytes();

			}
			// A 400 returns an empty array rather than null; ForecaTileRequest treats both as
			// failure.
			if (resp.code() == 400) {
				return new byte[0];
			}
			if (resp.code() == 401) {
				authenticate();
			}
			Logger.logVerbose(TAG, "getTile: error=%s", resp.errorBody().string());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true when a valid token already exists or one was just obtained. Holding the lock
	 * makes concurrent callers wait, and a token fetched by the thread before them passes the
	 * validity check, so they reuse it instead of sending another authorize request.
	 */
	private boolean authenticate() {
		synchronized (this) {
			if (token != null && isTokenValid()) {
				return true;
			}
			// Cleared first so that, if the request below fails, callers find no token and try
			// authorization again rather than using an expired one.
			token = null;
			Call<ForecaToken> tokenCall = api.authorize(RadarServerConfig.getInstance().getTileUrl(),
					RadarServerConfig.getInstance().getLegendUrl());

			try {
				// print
				HttpUrl url = tokenCall.request().url();
				// Logs only scheme, host and path segments, leaving out the user and password
				// query parameters.
				StringBuilder sb = new StringBuilder();
				sb.append(url.scheme()).append("://").append(url.host());
				for (int i = 0; i < url.pathSize(); i++) {
					sb.append("/");
					sb.append(url.pathSegments().get(i));
				}

				Logger.logVerbose(TAG, "authenticate: %s", sb.toString());

				Response<ForecaToken> resp = tokenCall.execute();
				trackEvent("auth");

				if (resp == null) {
					Logger.logError(TAG, "authenticate: resp null");
					return false;
				}
				Logger.logVerbose(TAG, "authenticate: resp code=%d", resp.code());
				if (resp.isSuccessful()) {
					ForecaToken newToken = resp.body();
					// The issue time is stamped locally, so expiry is measured on this device's
					// clock from receipt; the Bearer header is built once here for reuse.
					newToken.issuedAt = System.currentTimeMillis();
					newToken.setAuthHeader("Bearer " + newToken.getAccessToken());
					token = newToken;
				} else {
					Logger.logError(TAG, "authenticate: error");
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	private boolean isTokenValid() {
		// Requires a non-null token. Example: issued 3,599,500 ms ago with expiresIn 3600,
		// toSeconds truncates to 3599 and the token is valid; at 3,600,000 ms it reaches 3600 and
		// is not.
		long millis = System.currentTimeMillis() - token.issuedAt;
		long secondsFromIssuedAt = TimeUnit.MILLISECONDS.toSeconds(millis);
		return secondsFromIssuedAt < token.expiresIn;
	}

	private void trackEvent(String label) {
		Tracker tracker = App.getInstance().getTracker();
		// Without a tracker the event is dropped and the download proceeds unaffected.
		if (tracker == null) return;
		String category = "radar_foreca";
		String action = "download";
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

}
