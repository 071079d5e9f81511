/*
 * Checks that TileDownloaderImpl answers two loadCapabilities calls made back to back, the second
 * issued before the first has returned. The app and local server are started and the radar server
 * URLs set. The downloader is then wired to a RequestManager it shares with its TileLoaderFactory.
 * Both callbacks must fire, and the capabilities must list the EU radar's image.
 */
package yo.radar.tile.repository;

import static org.junit.Assert.assertNotNull;

import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;
import yo.host.HostTestSupport;
import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.tile.RadarServerConfig;
import yo.radar.tile.RadarSource;
import yo.radar.tile.request.RequestManager;
import yo.radar.tile.request.TileLoaderFactory;

/** The radar's downloader as TileOverlayController builds it, against the local radar server. */
@RunWith(RobolectricTestRunner.class)
public class TileDownloaderImplTest {
    @Test
    public void aSecondCapabilitiesRequestWhileTheFirstRunsGetsTheCapabilitiesToo() throws Exception {
        RsTestSupport.initApp();
        HostTestSupport.startLocalServer();
        RadarServerConfig.getInstance().setUrls("http://radar.appserver.example/", "user", "legend");
        TileDownloaderImpl downloader = new TileDownloaderImpl();
        RequestManager requestManager = new RequestManager();
        // The same RequestManager is the downloader's queue and the factory's, so both go through
        // one set of requests.
        downloader.setQueue(requestManager);
        TileLoaderFactory factory = new TileLoaderFactory();
        // The no-argument Handler binds to the looper of the thread that makes it, here the test's
        // thread.
        factory.setHandler(new Handler());
        factory.setRequestManager(requestManager);
        downloader.setSource(RadarSource.FORECA_EU_RADAR);
        downloader.setFactory(factory);

        final ForecaCapabilities[] first = new ForecaCapabilities[1];
        final ForecaCapabilities[] second = new ForecaCapabilities[1];
        downloader.loadCapabilities(caps -> first[0] = caps);
        // Issued right after the first with nothing run in between, so it arrives while the first
        // request is still pending.
        downloader.loadCapabilities(caps -> second[0] = caps);

        RsTestSupport.waitFor(() -> first[0] != null && second[0] != null);
        assertNotNull(first[0].getImageById(RadarSource.FORECA_EU_RADAR.getType()));
        downloader.dispose();
    }
}
