package com.google.android.gms.tasks;

/** Stand-in for the play-services task completion listener. */
public interface OnCompleteListener<T> {

    /** Called once the task has completed. */
    void onComplete(Task<T> task);
}
