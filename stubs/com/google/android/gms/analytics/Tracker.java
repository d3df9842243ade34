package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service's Tracker. A plain stand-in: it logs each hit with
 * android.util.Log and sends nothing.
 */
public class Tracker {
    static final String TAG = "Analytics";

    Tracker() {
    }

    /** A tracker setting flag (logged only). */
    public void a(boolean enabled) {
        Log.i(TAG, "setting a=" + enabled);
    }

    /** A tracker setting flag (logged only). */
    public void b(boolean enabled) {
        Log.i(TAG, "setting b=" + enabled);
    }

    /** A tracker setting flag (logged only). */
    public void c(boolean enabled) {
        Log.i(TAG, "setting c=" + enabled);
    }

    /** Sends a hit built by a HitBuilders builder: here it is only logged. */
    public void a(Map<String, String> hit) {
        Log.i(TAG, "hit " + hit);
    }
}
