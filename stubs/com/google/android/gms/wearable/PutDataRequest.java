// Stand-in for Wearable's PutDataRequest (play-services-wearable, not served here).
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest implements DataItem {
    private final Uri uri;

    PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    public PutDataRequest setUrgent() {
        // This does nothing here; the real call marks the request for immediate sync.
        return this;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
