package com.google.android.gms.d;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the play-services Task under its short name {@code b}: an already completed task
 * with a fixed outcome.
 */
public class b<T> {
    private final boolean successful;

    public b(boolean successful) {
        this.successful = successful;
    }

    /** isSuccessful. */
    public boolean a() {
        return successful;
    }

    /**
     * addOnCompleteListener scoped to an activity: the listener is posted to the main looper, so
     * it runs after the caller's current work (e.g. after onResume), and is skipped once the
     * activity has been destroyed.
     */
    public b<T> a(final Activity activity, final a<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.a(b.this);
                }
            }
        });
        return this;
    }
}
