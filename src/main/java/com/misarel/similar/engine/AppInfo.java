/*
 * Plain mutable holder: each field stays null until its setter runs, and setters store values as
 * given without checks.
 */
package com.misarel.similar.engine;

import java.math.BigInteger;

/**
 * 应用信息：名称、包名、APK 文件和图标的 PHash
 */
public class AppInfo {
	private String appLabel;
	private String pkgName;
	private String apkFile;
	/**
	 * A BigInteger holds a 64-bit hash whose top bit is set as a non-negative number, which a long
	 * cannot.
	 */
	private BigInteger pHashRes;

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getApkFile() {
		return apkFile;
	}

	public void setApkFile(String apkFile) {
		this.apkFile = apkFile;
	}

	public BigInteger getPHashRes() {
		return pHashRes;
	}

	public void setPHashRes(BigInteger pHashRes) {
		this.pHashRes = pHashRes;
	}
}
