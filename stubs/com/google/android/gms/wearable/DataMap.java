// Stand-in for Wearable's DataMap (play-services-wearable, not served here).
package com.google.android.gms.wearable;

import java.util.HashMap;

public class DataMap {
    private final HashMap<String, String> strings = new HashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }
}
