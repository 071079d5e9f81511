// Stand-in for Wearable's Wearable entry point (play-services-wearable, not served here).
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient dataClient = new DataClient();

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }
}
