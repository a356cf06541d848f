/*
 * QuickSDK splash screen on a white background that starts the FireJudge activity and closes
 * itself when the splash stops.
 */
package com.ralratia.FireJudge;

import android.content.Intent;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {

    @Override
    public int getBackgroundColor() {
        return 0xffffffff;
    }



    @Override
    public void onSplashStop() {
        Intent intent = new Intent(SplashActivity.this, FireJudge.class);
        startActivity(intent);

        finish();
    }
}
