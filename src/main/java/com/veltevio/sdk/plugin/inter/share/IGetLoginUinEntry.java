/*
 * Plugin entry role that answers the API's getLoginUin call with the login's uin.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface IGetLoginUinEntry extends IEntry {
	String getLoginUin();
}
