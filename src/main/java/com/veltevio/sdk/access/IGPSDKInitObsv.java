package com.veltevio.sdk.access;

/**
 * Callback of IGPApi.initSdk and IInitEntry.initSdk.
 */
public interface IGPSDKInitObsv {
	/** resultCode: 0 on success, else the failure's code. */
	void onInitFinish(int resultCode);
}
