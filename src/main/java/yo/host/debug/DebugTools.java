/*
 * init() only writes a log line. It sets nothing up and does not use host.
 */
package yo.host.debug;

import rs.lib.Logger;

import yo.host.Host;

/**
 * Debug-build helpers, set up by the host when debug logging is on. This build has none to set up.
 */
public class DebugTools {
    public static void init(Host host) {
        Logger.log("DebugTools.init()");
    }
}
