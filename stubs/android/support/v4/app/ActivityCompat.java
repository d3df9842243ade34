package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat: the runtime permission calls, handed on to
 * android.app.Activity.
 */
public class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always makes the framework call; the support library handles pre-API-23 releases itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
