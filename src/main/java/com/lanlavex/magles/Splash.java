/*
 * Shows the splash layout and closes itself after a fixed delay.
 */
package com.lanlavex.magles;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Splash extends Activity {
    /**
     * The delay in milliseconds: two seconds.
     */
    private static final int SPLASH_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //close by itself, back to MainActivity which opened it
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread once SPLASH_TIME has passed after onCreate.
                finish();
            }
        }, SPLASH_TIME);
    }
}
