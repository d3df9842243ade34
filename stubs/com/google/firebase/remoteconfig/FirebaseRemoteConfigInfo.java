package com.google.firebase.remoteconfig;

/** Stand-in for the remote config service's info. */
public class FirebaseRemoteConfigInfo {

    public FirebaseRemoteConfigSettings getConfigSettings() {
        // Always a fresh default settings object.
        return new FirebaseRemoteConfigSettings();
    }
}
