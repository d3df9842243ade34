package android.support.v4.c;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat under its short name {@code a_2}: the
 * permission check, handed on to Context.checkSelfPermission.
 */
public class a_2 {

    private a_2() {
    }

    /** checkSelfPermission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
