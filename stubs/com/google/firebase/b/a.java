package com.google.firebase.b;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote config service (FirebaseRemoteConfig) under its short name {@code a}.
 * There is no server here: values come only from the defaults XML resource, and every fetch
 * completes unsuccessfully.
 */
public class a {
    private static final String TAG = "RemoteConfig";
    private static a instance;

    private final Map<String, String> values = new HashMap<String, String>();

    private a() {
    }

    /** The process-wide instance. */
    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /**
     * setDefaults: reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...} from
     * the XML resource, through the current Application's resources.
     */
    public void a(int xmlResId) {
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

    /** getLong: the value as a long, 0 when missing or not a number. */
    public long a(String key) {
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

    /** getString: the value, "" when missing. */
    public String b(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** getInfo. */
    public Info c() {
        return new Info();
    }

    /** fetch: no server here, so the returned task has completed unsuccessfully. */
    public com.google.android.gms.d.b<Void> a(long cacheExpirationSeconds) {
        Log.i(TAG, "fetch (cache " + cacheExpirationSeconds + " s): no server, not fetched");
        return new com.google.android.gms.d.b<Void>(false);
    }

    /** activateFetched: nothing is ever fetched, so nothing is activated. */
    public boolean b() {
        return false;
    }

    /** Config info. */
    public static class Info {
        /** getConfigSettings. */
        public Settings a() {
            return new Settings();
        }
    }

    /** Config settings. */
    public static class Settings {
        /** isDeveloperModeEnabled: always false. */
        public boolean a() {
            return false;
        }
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
