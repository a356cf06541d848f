/*
 * Plugin entry role that answers the API's isLogin call.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface IIsLoginEntry extends IEntry {
	boolean isLogin();
}
