package com.veltevio.sdk.plugin.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0: negative
	 * when v1 is older, e.g. "1.0.0" against "1.1.0".
	 */
	public static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		// A missing part counts as 0, e.g. "1.2" and "1.2.0" compare as equal.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A non-numeric part throws NumberFormatException, e.g. "1.0-beta".
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
