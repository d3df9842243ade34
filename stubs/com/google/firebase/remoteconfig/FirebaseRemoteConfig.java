package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote config service. There is no server here: values come only from the
 * defaults XML resource, and every fetch completes unsuccessfully.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<String, String>();

    private FirebaseRemoteConfig() {
    }

    /** The process-wide instance. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        // The instance is made on first use with no app setup, unlike the library, whose
        // getInstance throws IllegalStateException when the default Firebase app is not
        // initialised.
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...} from the XML
     * resource, through the current Application's resources.
     */
    public void setDefaults(int xmlResId) {
        // Defaults depend on finding the application by reflection and are skipped with only a
        // warning when it is not found; the library's instance keeps the app context it was made
        // with, so it needs no such lookup.
        Context context = currentApplication();
        if (context == null) {
            Log.w(TAG, "no application: defaults not loaded");
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "bad defaults XML", e);
        } finally {
            parser.close();
        }
    }

    /** The value as a long, 0 when missing or not a number. */
    public long getLong(String key) {
        String value = values.get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value, "" when missing. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo();
    }

    /** No server here, so the returned task has completed unsuccessfully. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i(TAG, "fetch (cache " + cacheExpirationSeconds + " s): no server, not fetched");
        return new Task<Void>(false);
    }

    /** Nothing is ever fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }

    /** The running Application, from the framework's hidden ActivityThread (works in Robolectric). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
