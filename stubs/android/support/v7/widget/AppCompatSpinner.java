package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's AppCompatSpinner: a plain subclass of the framework
 * android.widget.Spinner, so layouts can inflate it.
 */
public class AppCompatSpinner extends android.widget.Spinner {

    /**
     * Has only the two-argument constructor, unlike the library.
     */
    public AppCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
