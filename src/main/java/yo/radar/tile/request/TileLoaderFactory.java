/*
 * Creates tile requests and capability loaders for a radar source. Sources whose provider is 1 get
 * Foreca-backed objects sharing one ForecaWebClient, and others get NWS tile requests.
 * setRequestManager and setHandler must be called before createLoader is used, because the loader
 * runs on the manager's serial executor and posts its completion event through the handler.
 */
package yo.radar.tile.request;

import android.os.Handler;

import yo.radar.foreca.ForecaTileRequest;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.nws.NwsTileRequest;
import yo.radar.tile.RadarSource;
import yo.radar.tile.TileKey;

public class TileLoaderFactory {

    /**
     * One client, shared by every Foreca tile request and capabilities loader this factory
     * creates.
     */
    private final ForecaWebClient dataSource = new ForecaWebClient();

    private Handler handler;
    private RequestManager requestManager;

    /**
     * Copies the zoom, time and provider of the source request into a key for the single tile at
     * x, y.
     */
    public TileRequest createRequest(int x, int y, yo.radar.tile.TileRequest sourceRequest) {
        final RadarSource provider = sourceRequest.getProvider();
        final TileKey request = new TileKey(x, y, sourceRequest.getZoom(), sourceRequest.getTime(), provider);

        TileRequest result;
        // provider 1 is Foreca
        if (provider.getProvider() == 1) {
            ForecaTileRequest r = new ForecaTileRequest(request);
            r.setWebClient(dataSource);
            r.setSourceId(provider.getType());
            result = r;
        } else {
            // Any provider other than 1 is served by the NWS request type.
            result = new NwsTileRequest(request);
        }
        result.setSource(provider);

        return result;
    }

    public TileLoader createLoader(RadarSource info) {

        // Capability loading exists only for provider 1; any other source throws at once.
        if (info.getProvider() != 1) {
            throw new RuntimeException("Not implemented " + info);
        }

        TileLoader task = new TileLoader() {
            @Override
            public void load() {


                // Runs on the serial executor, so capability fetches never overlap one another.
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ForecaCapabilities data = dataSource.getCapabilities();
                        setData(data);
                        // A null result counts as failure.
                        setSuccess(data != null);
                        setFinished(true);
                        // The dispatch is posted to the handler so listeners run on the handler's
                        // thread rather than a pool thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                events.dispatch(null);
                            }
                        });
                    }
                });
            }
        };
        // Reads requestManager here, so setRequestManager must have been called first.
        task.setExecutor(requestManager.getSerialExecutor());
        return task;
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
