/*
 * Marker entry role that declares no methods; an entry object signals it only by implementing it.
 */
package com.veltevio.sdk.plugin.inter.share;

public interface IGetVersionEntry extends IEntry {
}
