/*
 * Handles the broadcast by logging, then hands Host.runWhenLoaded a callback that logs again once
 * the host is loaded.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.Logger;
import yo.host.Host;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("BootReceiver.onReceive()");
        Host.getInstance().runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                Logger.log("BootReceiver, host loaded");
            }
        });
    }
}
