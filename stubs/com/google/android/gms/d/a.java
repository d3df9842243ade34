package com.google.android.gms.d;

/**
 * Stand-in for the play-services task completion listener (OnCompleteListener) under its short
 * name {@code a}.
 */
public interface a<T> {

    /** Called once the task has completed. */
    void a(b<T> task);
}
