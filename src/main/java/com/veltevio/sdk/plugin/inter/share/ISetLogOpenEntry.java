/*
 * Plugin entry role that switches the plugin's logging on or off.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface ISetLogOpenEntry extends IEntry {
	void setLogOpen(boolean isOpen);
}
