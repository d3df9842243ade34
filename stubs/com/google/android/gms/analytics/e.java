package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's entry point (GoogleAnalytics) under its short name
 * {@code e}. A plain stand-in: it hands out trackers that only log their hits.
 */
public class e {
    private static e instance;

    private e() {
    }

    /** The process-wide instance. */
    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /** A new tracker; the configuration resource is not read. */
    public i a(int configResId) {
        Log.i(Tracker.TAG, "tracker for config 0x" + Integer.toHexString(configResId));
        return new i();
    }
}
