package com.sec.util.common;

import com.sinaapp.msdxblog.apkUtil.utils.ApkUtil;

public class IconPath {
	/** The APK's application icon entry path. */
	public static String getIconPath(String apk) throws Exception {
		// Any failure from ApkUtil reaches the caller.
		return new ApkUtil().getApkInfo(apk).getApplicationIcon();
	}
}
