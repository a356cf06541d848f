/*
 * Plugin entry role for the game's exit flow, which reports through an exit observer.
 */
package com.veltevio.sdk.plugin.inter.share;

import com.veltevio.sdk.access.IGPExitObsv;

public interface IExitEntry extends IEntry {
	void exit(IGPExitObsv observer);
}
