/*
 * Callback interface whose ScanAppComplete receives a whole list of CheatingItem entries.
 */
package com.misarel.acsdk.api;

import java.util.List;

public interface AcScanAppsListener {
	void ScanAppComplete(List<CheatingItem> cheatingList);
}
