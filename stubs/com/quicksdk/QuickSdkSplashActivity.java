/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** Shows a view of the game's splash colour for a second, then calls onSplashStop() once. */
public abstract class QuickSdkSplashActivity extends Activity {
    private static final long SPLASH_MILLIS = 1000;
    private boolean stopped;

    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    stopped = true;
                    onSplashStop();
                }
            }
        }, SPLASH_MILLIS);
    }
}
