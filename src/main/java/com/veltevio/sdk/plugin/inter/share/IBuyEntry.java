/*
 * Plugin entry role that carries out a game purchase and reports through the observer.
 */
package com.veltevio.sdk.plugin.inter.share;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.IGPPayObsv;

public interface IBuyEntry extends IEntry {
	void buy(GPSDKGamePayment payment, IGPPayObsv observer);
}
