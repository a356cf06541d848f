package com.veltevio.sdk.access;

/**
 * Callback of IGPApi.exit and IExitEntry.exit.
 */
public interface IGPExitObsv {
	/** resultCode: 0 on success, else the failure's code. */
	void onExitFinish(int resultCode);
}
