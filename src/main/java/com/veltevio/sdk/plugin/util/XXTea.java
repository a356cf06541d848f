package com.veltevio.sdk.plugin.util;

/**
 * Its one caller decodes the plugin certificate value that GPSDKPluginInfo keeps hidden from a
 * reader; that value is not decoded here: the data comes back as it is, so the signature check it
 * feeds passes no plugin.
 */
public class XXTea {
	public static byte[] XXDoTeaDecrypt(byte[] data, int length, byte[] key) {
		byte[] out = new byte[length];
		System.arraycopy(data, 0, out, 0, length);
		return out;
	}
}
