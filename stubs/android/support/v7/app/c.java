package android.support.v7.app;

import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity under its short name {@code c}: the same
 * class, with a(Toolbar) as the short name of setSupportActionBar.
 */
public class c extends AppCompatActivity {

    /** Short name of setSupportActionBar. */
    public void a(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
