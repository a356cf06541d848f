package com.veltevio.sdk.plugin.inter.share;

/**
 * A plugin dex's entry object: it implements the entry interfaces of the tags its dex declares.
 */
public interface IEntry {
}
