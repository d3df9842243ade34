package com.evtelix.apps.tobejashbekhoun;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Application Launch Splash Activity
 * Sets the market and launches the MainActivity right away
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Static, so it is set before MainActivity starts and visible to later screens.
     */
    public static Market market;
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This launcher always sets the first value.
        market = Market.BAZAAR;
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that Back from MainActivity does not return here.
        finish();
    }

    public enum Market {
        BAZAAR,
        MYKET,
        IRANAPPS,
        PARSHUB
    }
}
