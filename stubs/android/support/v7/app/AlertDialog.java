package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's AlertDialog. Only its Builder is used; it is the framework
 * android.app.AlertDialog.Builder.
 */
public class AlertDialog {

    private AlertDialog() {
    }

    /**
     * create() builds a framework dialog, not the library's.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
