package com.misarel.acsdk.api;

/**
 * Selects the checks a scan runs after the package-name blacklist.
 */
public enum ScanType {
	/**
	 * 特征扫描与相似性检测
	 */
	ALL,
	/**
	 * 特征扫描（APK MD5）
	 */
	VSCAN,
	/**
	 * 相似性检测（图标 PHash）
	 */
	SIMSCAN;
}
