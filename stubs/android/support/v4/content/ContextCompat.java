package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat: the permission check, handed on to
 * Context.checkSelfPermission.
 */
public class ContextCompat {

    private ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        // Lacks the support library's own null-permission check.
        return context.checkSelfPermission(permission);
    }
}
