/*
 * Loads one radar tile from the Foreca web client on the request's executor, then stores the
 * bytes, a success flag and the finished flag before dispatching an event with no payload, so
 * listeners read the result from the request itself. The web client must be set before load runs;
 * sourceId defaults to 1.
 */
package yo.radar.foreca;

import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.tile.TileKey;
import yo.radar.tile.request.TileLoader;
import yo.radar.tile.request.TileRequest;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class ForecaTileRequest extends TileRequest {
	public static final String TAG = AppConfig.LOG_TAG + "::ForecaTileRequest";

	private ForecaWebClient webClient;
	private int sourceId = 1;
	private boolean throttle = false;
	private static volatile int requestCounter;

	public ForecaTileRequest(TileKey info) {
		super(info);
	}

	@Override
	public void load() {
		Logger.logVerbose(TAG, "execute: %s", info);
		// With throttle on, the static counter is shared by all requests, so even-numbered calls
		// across the app take the delayed-failure path and never reach the server.
		if (throttle) {
			requestCounter++;
			// every second request fails after a delay
			if (requestCounter % 2 == 0) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setSuccess(false);
						setFinished(true);
						events.dispatch(null);
					}
				});
				return;
			}
		}


		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = webClient.getTile(info.getX(), info.getY(), info.getZoom(), sourceId, info.getMoment().getStartTime());
				setData(bytes);
				// A null result (network error or no token) and an empty array (the client's
				// answer to HTTP 400) both count as failure; only successes bump the shared loader
				// counter.
				boolean success = bytes != null && bytes.length > 0;
				setSuccess(success);
				if (getSuccess()) {
					TileLoader.counter.incrementAndGet();
				}
				setFinished(true);
				events.dispatch(null);
			}
		});
	}



	public void setWebClient(ForecaWebClient webClient) {
		this.webClient = webClient;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

}
