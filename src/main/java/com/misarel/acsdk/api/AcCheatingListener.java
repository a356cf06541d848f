/*
 * Callback interface with one method, findOne, which receives a single CheatingItem.
 */
package com.misarel.acsdk.api;

public interface AcCheatingListener {
	void findOne(CheatingItem item);
}
