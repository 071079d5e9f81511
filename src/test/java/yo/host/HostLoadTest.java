/*
 * Writes options with a client id and checks that loading the host sets up the client id, both
 * server URLs, a GoogleLocationMonitor, the weather cache and the job manager from them.
 * writeOptions adds debug.serverUrl, so both YoServer URLs must equal the local server URL.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import yo.host.build.settings.GeneralSettings;
import yo.host.geo.GoogleLocationMonitor;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

public class HostLoadTest extends HostTestSupport {
    @Test
    public void appStartsAndLoadsFromItsOptions() throws Exception {
        writeOptions(new JSONObject().put("clientId", "c1"));

        load();

        assertTrue(host.isLoaded());
        assertEquals("c1", GeneralSettings.getClientId());
        assertEquals(serverUrl, YoServer.geti().getServerUrl());
        assertEquals(serverUrl, YoServer.geti().locationServerUrl);
        assertTrue(host.getModel().getLocationManager().getGeoLocationMonitor() instanceof GoogleLocationMonitor);
        assertNotNull(WeatherManager.geti().getCache());
        assertNotNull(host.getJobManager());
    }
}
