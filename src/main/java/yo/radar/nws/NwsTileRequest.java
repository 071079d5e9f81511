/*
 * Loads one radar tile through the AndroidNetworking library on the request's executor, from a URL
 * that MapUrls builds out of the tile coordinates and the moment's start and end times. A decoded
 * bitmap is re-encoded as PNG and stored as the tile's bytes; on error only the failure and
 * finished flags are set before listeners are notified.
 */
package yo.radar.nws;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import yo.radar.tile.TileKey;
import yo.radar.tile.coord.MapUrls;
import yo.radar.tile.request.TileLoader;
import yo.radar.tile.request.TileRequest;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class NwsTileRequest extends TileRequest {

	public static final String TAG = AppConfig.LOG_TAG + "::NWSTileRequest";

	public NwsTileRequest(TileKey info) {
		super(info);
	}

	@Override
	public void load() {
		Logger.logVerbose(TAG, "execute: %s", info);
		com.androidnetworking.AndroidNetworking.get(getTileUrl()).setExecutor(getExecutor()).build().getAsBitmap(new com.androidnetworking.interfaces.BitmapRequestListener() {
			@Override
			public void onResponse(Bitmap bitmap) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 70 does not change the output; every
				// tile is decoded and then re-encoded to bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
				byte[] bytes = baos.toByteArray();
				setData(bytes);
				setSuccess(true);
				setFinished(true);
				// The counter is bumped before dispatch so listeners see the updated count; the
				// error path leaves it unchanged.
				TileLoader.counter.incrementAndGet();
				events.dispatch(null);
			}

			@Override
			public void onError(com.androidnetworking.error.ANError error) {
				Logger.logVerbose(TAG, "onError: response code=%d, request=%s", error.getErrorCode(), getInfo());
				setSuccess(false);
				setFinished(true);
				events.dispatch(null);
			}
		});
	}

	public String getTileUrl() {
		return MapUrls.buildUrl(info.getX(), info.getY(), info.getZoom(), info.getMoment().getStartTime(), info.getMoment().getEndMillis());
	}
}
