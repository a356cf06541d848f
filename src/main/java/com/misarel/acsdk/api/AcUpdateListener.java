package com.misarel.acsdk.api;

/**
 * status is one of VersionHelper's STATUS_ values; info is the cheat library's version.
 */
public interface AcUpdateListener {
	/**
	 * status is STATUS_FAILED (-1), STATUS_OK (0) or STATUS_UPDATED (1).
	 */
	void updateComplete(int status, String info);
}
