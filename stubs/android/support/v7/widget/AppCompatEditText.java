package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's AppCompatEditText: a plain subclass of the framework
 * android.widget.EditText, so layouts can inflate it.
 */
public class AppCompatEditText extends android.widget.EditText {

    /**
     * Has only the two-argument constructor, unlike the library.
     */
    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
