/*
 * Callback that VersionHelper calls with a STATUS_ value and the stored library version.
 */
package com.misarel.av.util;

public interface UpdateVersionListen {
	void updateComplete(int status, String ver);
}
