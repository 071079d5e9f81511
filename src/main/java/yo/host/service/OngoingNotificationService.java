/*
 * Keeps a notification controller running while the service lives. onCreate defers creating and
 * starting the controller until the Host has loaded, and onDestroy stops it. The destroyed flag
 * guards that deferred start.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Logger;

import yo.host.Host;
import yo.notification.OngoingNotificationController;

public class OngoingNotificationService extends Service {

    private boolean destroyed;

    private OngoingNotificationController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
        if (controller != null) {
            controller.stop();
            controller = null;
        }
        Host.getInstance().runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                OngoingNotificationService.this.startController();
            }
        });
    }

    private void startController() {
        // Host loading can finish after onDestroy. Without this check a controller would start and
        // never be stopped.
        if (destroyed) return;
        controller = new OngoingNotificationController(this);
        controller.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("OngoingNotificationService.onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the deferred start again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        if (controller != null) {
            controller.stop();
            controller = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
