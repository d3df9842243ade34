package com.google.android.gms.analytics;

/** Stand-in for the analytics Tracker under its short name {@code i}: the same class. */
public class i extends Tracker {

    i() {
    }
}
