package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.util.UrlUtil;

import yo.host.Host;

/**
 * A tapped push notification (MainFragment.dispatchIntent): the tap is logged and a "url" in its data is
 * opened.
 */
public class NotificationHandler {
    private MainFragment fragment;

    public NotificationHandler(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void handleNotification(Intent intent) {
        Host.getInstance().analytics.logEvent("notification_open", new Bundle());
        String url = intent.getStringExtra("url");
        if (url != null) UrlUtil.openUrl(url);
    }

    public void detach() {
        fragment = null;
    }
}
