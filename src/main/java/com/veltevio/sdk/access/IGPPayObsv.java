package com.veltevio.sdk.access;

/**
 * Callback of IGPApi.buy and IBuyEntry.buy for one payment.
 */
public interface IGPPayObsv {
	/** resultCode: 0 on success, else the failure's code. */
	void onPayFinish(int resultCode);
}
