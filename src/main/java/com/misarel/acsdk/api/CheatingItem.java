package com.misarel.acsdk.api;

/**
 * One app found cheating: its name, package, APK path and what it was found as.
 */
public class CheatingItem {
	/**
	 * VersionHelper reports these four fields under the JSON keys apkName, pkgName, filePath and
	 * details.
	 */
	public String apkName;
	public String pkgName;
	public String filePath;
	public String details;
}
