/*
 * Plugin entry role that carries out the logout call and returns nothing.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface ILogoutEntry extends IEntry {
	void logout();
}
