/*
 * The setting that points the app at the local stand-in of its servers (localserver.LocalServer):
 * the app's code names placeholder addresses (*.appserver.example) that no run may call. The host
 * calls apply() on its load path before any weather or location request is made.
 */
package localserver;

import java.io.IOException;

import yo.lib.model.server.YoServer;

public final class AppServerSetting {

    /**
     * Starts the local server (once), sends requests for the placeholder hosts to it, and sets it
     * as the weather and location server. Returns its URL.
     */
    public static String apply() throws IOException {
        String url = LocalServer.start();
        LocalServer.routeServerHosts();
        YoServer server = YoServer.geti() != null ? YoServer.geti() : YoServer.instantiate(url);
        server.setServerUrl(url);
        server.locationServerUrl = url;
        return url;
    }
}
