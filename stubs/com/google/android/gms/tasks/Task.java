package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the play-services Task: an already completed task with a fixed outcome. */
public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Scoped to an activity: the listener is posted to the main looper, so it runs after the
     * caller's current work (e.g. after onResume), and is skipped once the activity has been
     * destroyed.
     */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only destruction skips the listener here, while the library drops
                // activity-scoped listeners once the activity stops.
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
