/*
 * The library's SwitchCompat extends CompoundButton, not Switch.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's SwitchCompat: a plain subclass of the framework
 * android.widget.Switch, so layouts can inflate it.
 */
public class SwitchCompat extends android.widget.Switch {

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
