// Stand-in for Wearable's DataItem (play-services-wearable, not served here).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
