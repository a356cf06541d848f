package com.veltevio.sdk.access;

/**
 * One purchase a game asks the channel for.
 */
public class GPSDKGamePayment {
	public String mItemId;
	public String mItemName;
	/**
	 * Plain fields with no checks, so any of them may be null or unset when passed to buy.
	 */
	public float mItemPrice;
	public String mSerialNumber;
}
