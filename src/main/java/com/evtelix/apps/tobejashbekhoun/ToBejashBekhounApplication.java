/*
 * Holds process-wide state: a static sharedTitle that starts null, and an analytics tracker built
 * on first request. getTracker is synchronized, so even racing first calls create and configure
 * just one tracker.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.app.Application;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ToBejashBekhounApplication extends Application {
    public static String sharedTitle = null;
    private Tracker tracker;
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }
}
