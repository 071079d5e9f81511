// Stand-in for Wearable's PutDataMapRequest (play-services-wearable, not served here).
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final Uri uri;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        uri = new Uri.Builder().scheme("wear").path(path).build();
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    public PutDataRequest asPutDataRequest() {
        // The DataMap is not carried into the request, unlike the real call, which packs it as the
        // item's data.
        return new PutDataRequest(uri);
    }
}
