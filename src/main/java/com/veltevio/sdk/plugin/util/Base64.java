/*
 * Decodes standard Base64 text with java.util.Base64, which throws IllegalArgumentException on bad
 * input.
 */
package com.veltevio.sdk.plugin.util;

public class Base64 {
	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
