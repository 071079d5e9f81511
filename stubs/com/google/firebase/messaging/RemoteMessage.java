// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here). Like
// the real one it is made from the message bundle: "gcm.notification.*" keys form the
// notification, the other keys the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String PREFIX = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only gcm.notification keys are left out here; the real getData also drops reserved
            // keys such as from, collapse_key and other google. or gcm. ones.
            if (!key.startsWith(PREFIX)) data.put(key, bundle.getString(key));
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) return new Notification();
        }
        return null;
    }

    public class Notification {
        public String getTitle() {
            return bundle.getString(PREFIX + "title");
        }

        public String getBody() {
            return bundle.getString(PREFIX + "body");
        }

        public String getSound() {
            return bundle.getString(PREFIX + "sound");
        }
    }
}
