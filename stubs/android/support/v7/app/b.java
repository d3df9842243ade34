package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's AlertDialog under its short name {@code b}; {@link a} is
 * its Builder.
 */
public class b {

    private b() {
    }

    /** AlertDialog.Builder under its short name. */
    public static class a extends AlertDialog.Builder {

        public a(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
