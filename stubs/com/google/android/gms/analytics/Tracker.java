/*
 * Each call only writes one info log line tagged Analytics, and the enable flags are never stored.
 */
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

    /** Uncaught exception reporting (logged only). */
    public void enableExceptionReporting(boolean enabled) {
        Log.i(TAG, "exception reporting " + enabled);
    }

    /** Advertising id collection (logged only). */
    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, "advertising id collection " + enabled);
    }

    /** Automatic activity tracking (logged only). */
    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(TAG, "auto activity tracking " + enabled);
    }

    /** Sends a hit built by a HitBuilders builder: here it is only logged. */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit " + hit);
    }
}
