package android.support.v4.b;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat under its short name {@code a}: the runtime
 * permission calls, handed on to android.app.Activity.
 */
public class a {

    private a() {
    }

    /** shouldShowRequestPermissionRationale. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions; the answer arrives in the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
