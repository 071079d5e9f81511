/*
 * Forwards both the loaded check and the deferred callback to the Host singleton, so it opens
 * exactly when the host finishes loading.
 */
package yo.host.build;

import rs.lib.LocaleSettings;

import yo.host.Host;

/**
 * The gate that screens without their own loader wait on: it opens when the host has loaded.
 */
public class InitGate implements LocaleSettings {
    @Override
    public void runWhenLoaded(Runnable callback) {
        Host.getInstance().runWhenLoaded(callback);
    }

    @Override
    public boolean isLoaded() {
        return Host.getInstance().isLoaded();
    }
}
