package com.evtelix.apps.tobejashbekhoun;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.i;

public class ToBejashBekhounApplication extends Application {
    public static String sharedTitle = null;
    private i tracker;
    /**
     * The tracker is built on the first call and reused afterwards. Synchronized so that two
     * threads cannot each build one.
     */
    synchronized public i getTracker() {
        if (tracker == null) {
            e analytics = e.a((Context) this);
            tracker = analytics.a(R.xml.global_tracker);
            tracker.a(true);
            tracker.b(true);
            tracker.c(true);
        }
        return tracker;
    }
}
