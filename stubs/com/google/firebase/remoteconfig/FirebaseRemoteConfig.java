// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which the registry does
// not serve. There is no config server: the values are the in-app defaults the app sets from its
// XML resource (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>), and a fetch
// activates nothing new.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private final Map<String, String> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored, so a minimum fetch interval has no effect in this stub.
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = mApp.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        synchronized (mDefaults) {
            mDefaults.clear();
            mDefaults.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with the given keys and values. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (mDefaults) {
            mDefaults.clear();
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /** Completes with false: no fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        // Nothing is requested here, unlike the real call, which asks the Remote Config server
        // before activating.
        return Tasks.forResult(false);
    }

    /** The default for the key, or "" when it has none. */
    public String getString(String key) {
        synchronized (mDefaults) {
            String value = mDefaults.get(key);
            return value == null ? "" : value;
        }
    }

    /** True for "true", "1", "yes" or "on" in any case; false otherwise, also when the key has no default. */
    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase(Locale.ROOT);
        // Real Remote Config also reads "t" and "y" as true, but this stub does not.
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
