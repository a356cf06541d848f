package com.misarel.av.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * An installed app handed to a scan engine; the engine sets what it was found as.
 */
public class ScanItem {
	private final String apkName;
	private final String pkgName;
	private final String filePath;
	/**
	 * This is the only mutable field. It stays null until an engine sets it, for example to the
	 * library's apk_name.
	 */
	private String virusName;

	/**
	 * Label, package and APK path are captured once. Later changes to ai are not seen.
	 */
	public ScanItem(Context context, ApplicationInfo ai) {
		apkName = String.valueOf(ai.loadLabel(context.getPackageManager()));
		pkgName = ai.packageName;
		filePath = ai.sourceDir;
	}

	public String getApkName() {
		return apkName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getVirusName() {
		return virusName;
	}

	public void setVirusName(String virusName) {
		this.virusName = virusName;
	}
}
