package com.misarel.acsdk.api;

/**
 * Selects which set of applications a scan covers.
 */
public enum ScanRange {
	/**
	 * 表示对全部应用进行扫描，包括系统应用
	 */
	ALL,
	/**
	 * 表示对第三方应用进行扫描
	 */
	THIRD,
	/**
	 * 表示对全部运行应用进行扫描，包括系统应用
	 */
	RUNNING,
	/**
	 * 表示对第三方运行应用进行扫描
	 */
	THIRDRUNNING;
}
