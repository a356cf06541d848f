/*
 * Plugin entry role that starts the floating view, with a flag saying whether to show it.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface IFloatEntry extends IEntry {
	void startFloatView(boolean show);
}
