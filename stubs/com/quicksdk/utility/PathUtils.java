/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk.utility;

public class PathUtils {
    public static String getBaseDirName() {
        return "quicksdk";
    }
}
