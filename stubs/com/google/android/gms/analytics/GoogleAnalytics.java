package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's entry point. A plain stand-in: it hands out trackers that
 * only log their hits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** The process-wide instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker; the configuration resource is not read. */
    public Tracker newTracker(int configResId) {
        Log.i(Tracker.TAG, "tracker for config 0x" + Integer.toHexString(configResId));
        return new Tracker();
    }
}
