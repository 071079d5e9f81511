// Stand-in for the app's DeskClock fork (AOSP alarms.AlarmService by its name, no artifact exists):
// while an alarm rings, a foreground service with the firing notification (AlarmNotifications) that
// plays the default alarm sound; snooze and dismiss stop it, and it silences itself after
// AlarmStateManager.AUTO_SILENCE_MS. Host keeps its loader.
package com.android.deskclock.alarms;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;

import com.android.deskclock.HostLoader;

public class AlarmService extends Service {
    public static HostLoader loader;
    private static final int NOTIFICATION_ID = 1717;
    private final Handler handler = new Handler();
    private final Runnable silence = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    private Ringtone ringtone;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long instanceId = intent.getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1);
        startForeground(NOTIFICATION_ID, AlarmNotifications.firing(this, instanceId));
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (ringtone != null) {
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
                ringtone.play();
            }
        }
        handler.removeCallbacks(silence);
        handler.postDelayed(silence, AlarmStateManager.AUTO_SILENCE_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(silence);
        if (ringtone != null) ringtone.stop();
        stopForeground(true);
        super.onDestroy();
    }
}
