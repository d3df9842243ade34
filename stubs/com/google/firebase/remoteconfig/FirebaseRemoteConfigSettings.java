package com.google.firebase.remoteconfig;

/** Stand-in for the remote config service's settings. */
public class FirebaseRemoteConfigSettings {

    /** Always false: there is no developer mode here. */
    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
