// Stand-in for Firebase Remote Config (firebase-config, not served here). There is no server:
// fetch() succeeds at once and the values are the defaults given to setDefaults(), else the code's
// own values from defaults.properties beside this file, else Firebase's static defaults (0, false, "").
// The radar's server address, which only the remote side gives, is the placeholder host that the
// local server replacement answers.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
        defaults.put("foreca_radar_base_url", "http://radar.appserver.example/");
        Properties values = new Properties();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("defaults.properties")) {
            values.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : values.stringPropertyNames()) defaults.put(key, values.getProperty(key));
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.putAll(values);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        Object v = defaults.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public long getLong(String key) {
        Object v = defaults.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        Object v = defaults.get(key);
        // Only the text true, in any case, counts as true here; the real getBoolean also takes
        // values such as 1, yes and on.
        return v != null && Boolean.parseBoolean(v.toString());
    }
}
