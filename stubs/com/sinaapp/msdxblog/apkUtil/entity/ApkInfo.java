/* Stand-in for the outside apkUtil library (not served): see utils/ApkUtil.java. */
package com.sinaapp.msdxblog.apkUtil.entity;

public class ApkInfo {
    private final String packageName;
    private final String applicationLable;
    private final String applicationIcon;

    public ApkInfo(String packageName, String applicationLable, String applicationIcon) {
        this.packageName = packageName;
        this.applicationLable = applicationLable;
        this.applicationIcon = applicationIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationLable() {
        return applicationLable;
    }

    /** The icon's entry path in the APK. */
    public String getApplicationIcon() {
        return applicationIcon;
    }
}
