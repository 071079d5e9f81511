/*
 * Posts a one-off notification about new landscapes for the home location. start() puts
 * homeLocationListener on the LocationManager and landscapesListener on the home LocationInfo, and
 * the home-change listener moves landscapesListener whenever the home id changes. A change on the
 * home LocationInfo asks the manager which landscapes still need a notification, starts a Picasso
 * load of the first one's thumbnail and marks them all notified. When the bitmap arrives,
 * showNotification builds a big-picture notification with the launcher icon, a channel and a
 * launch intent, and sends an analytics event. Both listeners share the home LocationInfo held in
 * location.
 */
package yo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.NotificationSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;

public class LandscapeNotificationController {
    private final Context context;
    /**
     * Home LocationInfo that currently carries landscapesListener. start() sets it, and
     * homeLocationListener replaces it when the home id changes.
     */
    private LocationInfo location;
    /**
     * Created at the first notification on Android O and later, then reused so the channel is
     * registered only once per controller.
     */
    private NotificationChannel channel;

    /**
     * Fires on any LocationManager change. It acts only when the resolved home id differs from the
     * id of the tracked LocationInfo, so repeated events for the same home do nothing.
     */
    private EventListener homeLocationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationManager locationMan = Host.getInstance().getModel().getLocationManager();
            String homeId = locationMan.resolveHomeId();
            if (!CoreUtil.equalsNullSafe(location.getId(), homeId)) {
                // Detaching first stops the old home from triggering notifications after the
                // switch.
                location.onChange.remove(landscapesListener);
                // The new home id is looked up once the listener is off the old home. A missing
                // entry leaves no listener until a later change.
                LocationInfo newLocation = LocationInfoCollection.geti().get(homeId);
                if (newLocation == null) {
                    return;
                }
                location = newLocation;
                location.onChange.add(landscapesListener);
            }
        }
    };

    /**
     * Nothing happens while the setting is off. Landscapes are marked notified right after the
     * thumbnail load starts, not when it finishes. A failed load is ignored by onBitmapFailed, so
     * those landscapes are still marked and no notification appears for them.
     */
    private EventListener landscapesListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (!NotificationSettings.isLandscapeNotificationsEnabled()) {
                return;
            }
            LocationManager locationMan = Host.getInstance().getModel().getLocationManager();
            String homeId = locationMan.resolveHomeId();
            String[] landscapes = locationMan.findLandscapesToNotifyAbout(homeId);
            boolean notify = landscapes.length != 0;
            Logger.log("handleServerLocationInfoUpdate: notify=" + notify);
            if (notify) {
                // Only the first id is used for the picture; the length check above keeps that
                // index in range.
                loadThumbnail(landscapes);
                locationMan.markAllLandscapesNotified(homeId);
            }
        }
    };

    public LandscapeNotificationController(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Registers the home-change listener before resolving the home. It then throws a
     * RuntimeException if the home id has no entry in LocationInfoCollection.
     */
    public void start() {
        LocationManager locationMan = Host.getInstance().getModel().getLocationManager();
        locationMan.onChange.add(homeLocationListener);
        String homeId = locationMan.resolveHomeId();
        location = LocationInfoCollection.geti().get(homeId);
        if (location == null) {
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
        }
        location.onChange.add(landscapesListener);
    }

    /**
     * Precondition: landscapeIds is non-empty. The result arrives asynchronously in
     * thumbnailTarget.
     */
    private void loadThumbnail(String[] landscapeIds) {
        String url = LandscapeServer.resolvePhotoThumbnailUrl(landscapeIds[0]);
        Picasso.with(context).load(url).into(thumbnailTarget);
    }

    /**
     * Runs from the Picasso callback with the loaded thumbnail. The home is resolved again here
     * instead of being read from the location field. If that id has no LocationInfo, no
     * notification is posted and no analytics event is sent.
     */
    private void showNotification(Bitmap bitmap) {
        Context appContext = App.getInstance().getContext();
        NotificationManager notificationMan = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

        LocationManager locationMan = Host.getInstance().getModel().getLocationManager();
        String homeId = locationMan.resolveHomeId();
        LocationInfo info = LocationInfoCollection.geti().get(homeId);
        if (info == null) {
            return;
        }
        String shortTitle = info.formatTitle();
        String bigTitle = shortTitle + ". " + RsLocale.localize("New landscapes added");

        style.setBigContentTitle(bigTitle);

        // Renders the round launcher drawable into a transparent ARGB bitmap of the drawable's
        // intrinsic size, because bigLargeIcon takes a Bitmap, not a Drawable.
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
        Bitmap largeBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        largeBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(largeBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        style.bigLargeIcon(largeBitmap);
        style.bigPicture(bitmap);
        style.setBigContentTitle(bigTitle);

        builder.setStyle(style);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(bigTitle);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                String channelId = "landscapes";
                String channelName = RsLocale.localize("New landscape");
                String channelDescription = RsLocale.localize("New landscapes added");
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);
                notificationMan.createNotificationChannel(channel);
            }
            builder.setChannelId(channel.getId());
        }

        Intent intent = OngoingNotificationController.createLaunchIntent(appContext);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 with FLAG_UPDATE_CURRENT makes each post refresh the same PendingIntent
        // instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory("notifications")
                .setAction("newPhotoLandscapes")
                .setLabel(shortTitle);
        Host.getInstance().getTracker().send(event.build());

        // The fixed id 31 makes a newer landscape notification replace one that is still shown.
        notificationMan.notify(31, builder.build());
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly; a Target with no other reference
     * could be collected before the bitmap is delivered. Failures and placeholders are ignored.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }

    };
}
