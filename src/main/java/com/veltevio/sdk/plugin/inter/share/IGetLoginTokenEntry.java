/*
 * Plugin entry role that answers the API's getLoginToken call with the login token.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface IGetLoginTokenEntry extends IEntry {
	String getLoginToken();
}
