/*
 * Turns each Firebase Cloud Messaging message that carries a notification payload into a system
 * notification. Tapping it opens MainActivity with the message's data pairs as extras. The sound
 * named in the payload is looked up as a raw resource, with a fallback resource. On Android O and
 * later the notification is posted to a channel that is created lazily.
 */
package yo.host.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rs.lib.Logger;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created on the first message on Android O and later, then reused for the life of this
     * service instance.
     */
    private NotificationChannel channel;

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override public void onMessageReceived(RemoteMessage message) {
        Logger.log("YoFirebaseMessagingService.onMessageReceived()");
        // Data-only messages have no notification part, so they are dropped here and no
        // notification is shown for them.
        if (message == null || message.getNotification() == null) return;
        Map<String, String> data = message.getData();
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each data pair becomes a string extra, so MainActivity can read the message fields by
        // their keys.
        for(Map.Entry<String,String> entry: data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // Request code 0 with FLAG_ONE_SHOT means the intent can fire only once; FLAG_UPDATE_CURRENT
        // puts this message's extras into a not yet tapped earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        String sound = message.getNotification().getSound();
        if(sound != null) {
            // getIdentifier returns 0 when no raw resource has that name. A missing sound then
            // falls back to the chimes resource. If that is missing too, the notification keeps
            // only its default vibrate and lights.
            int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
            if(soundId == 0) {
                soundId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            }
            if(soundId != 0) {
                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId));
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(channel == null) {
                channel = new NotificationChannel("firebase", "Notification",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Information messages");
                notificationManager.createNotificationChannel(channel);
            }
            // Channels are matched by id string, so this must equal the id used when the channel
            // was created above.
            builder.setChannelId("firebase");
        }
        // The fixed id 20 makes each new message replace the previous notification rather than
        // stack beside it.
        notificationManager.notify(20, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if(Logger.debugEnabled) {
            Logger.log("Firebase token or androidAppInstanceId=" + token);
        }
    }
}
