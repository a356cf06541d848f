/*
 * Plugin entry role that answers the API's getAccountName call with an account name.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface IGetAccountNameEntry extends IEntry {
	String getAccountName();
}
