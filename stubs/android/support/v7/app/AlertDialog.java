package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's AlertDialog. Only its Builder is used; it hands on to the
 * framework android.app.AlertDialog.Builder, under the short method names the callers use.
 */
public class AlertDialog {

    private AlertDialog() {
    }

    /** The dialog builder; {@link b.a} is the same class under its short name. */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        /** Title (setTitle). */
        public Builder a(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** Message (setMessage). */
        public Builder b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** Positive button (setPositiveButton). */
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /** Negative button (setNegativeButton). */
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** Neutral button (setNeutralButton). */
        public Builder c(CharSequence text, DialogInterface.OnClickListener listener) {
            setNeutralButton(text, listener);
            return this;
        }

        /** Cancel listener (setOnCancelListener). */
        public Builder a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** Builds and shows a new dialog (show). */
        public android.app.AlertDialog c() {
            return show();
        }
    }
}
