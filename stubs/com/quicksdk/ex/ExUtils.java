/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk.ex;

import android.util.Log;

public class ExUtils {
    public static void printThrowableInfo(Throwable throwable) {
        Log.e("QuickSDK", "exception", throwable);
    }
}
