package android.support.v7.app;

import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity: a plain android.app.Activity whose
 * support action bar calls hand on to the framework action bar.
 */
public class AppCompatActivity extends android.app.Activity {

    /** Makes the toolbar this activity's action bar (framework setActionBar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar wrapper, or null when there is none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Returns a new wrapper on every call, where the library keeps one instance.
        return bar == null ? null : new ActionBar(bar);
    }
}
