/*
 * Application class that adds nothing to QuickSdkApplication; onCreate only runs the base
 * implementation.
 */
package com.ralratia.FireJudge;

import com.quicksdk.QuickSdkApplication;

public class GameApplication extends QuickSdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
