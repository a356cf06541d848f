package com.veltevio.sdk.access;

/**
 * Passed to IGPUploadPlayerInfoObsv after player info is created or uploaded.
 */
public class GPUploadPlayerInfoResult {
	/** 0 when the player info was taken, else the failure's code. */
	public int mResultCode;
}
