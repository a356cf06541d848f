/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk.utility;

public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    /** Set by Sdk.init. */
    public String productCode = "";

    public static AppConfig getInstance() {
        return instance;
    }

    public String getProductCode() {
        return productCode;
    }
}
