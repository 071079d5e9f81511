/*
 * Runs as a started service that logs each start command and asks the host's widget manager to
 * refresh the widgets, skipping the refresh when the host recorded a startup error. Both paths
 * return START_STICKY, so the system may restart the service after killing it. Binding returns
 * null, so clients cannot bind.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Logger;
import yo.host.Host;

public class WidgetUpdateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
        if (Host.getInstance().startupError != null) {
            Logger.log("WidgetUpdateService.onStartCommand() skipped because of launchException");
            return START_STICKY;
        }
        Host.getInstance().getWidgetManager().refreshWidgets();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log("WidgetUpdateService.onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
