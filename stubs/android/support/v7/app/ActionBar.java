package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, as returned by
 * AppCompatActivity.getSupportActionBar(): a thin wrapper around the framework action bar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }
}
