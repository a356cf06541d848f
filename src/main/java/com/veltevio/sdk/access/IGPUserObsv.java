package com.veltevio.sdk.access;

/**
 * Callback of login and reLogin, on both IGPApi and ILoginEntry.
 */
public interface IGPUserObsv {
	/** resultCode: 0 on success, else the failure's code. */
	void onFinish(int resultCode);
}
