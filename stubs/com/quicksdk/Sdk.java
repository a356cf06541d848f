/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.quicksdk.utility.AppConfig;

public class Sdk {
    /** The time the service takes to answer init. */
    private static final long INIT_MILLIS = 500;
    private static final Sdk instance = new Sdk();

    public static Sdk getInstance() {
        return instance;
    }

    public void init(Activity activity, String productCode, String productKey) {
        AppConfig.getInstance().productCode = productCode;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                QuickSDK.getInstance().initNotifier.onSuccess();
            }
        }, INIT_MILLIS);
    }

    public void exit(Activity activity) {
        QuickSDK.getInstance().exitNotifier.onSuccess();
    }
}
