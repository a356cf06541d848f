/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}
