/*
 * Reads and writes strings in the private preferences file gp_sdk_plugin, or reads from another
 * named file, through the application held by ApplicationUtils.
 */
package com.veltevio.sdk.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in the app's SharedPreferences.
 */
public class SPCenter {
	private static final String SP_NAME = "gp_sdk_plugin";

	private static SharedPreferences sp(String name) {
		return ApplicationUtils.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		return getString(key, "");
	}

	public static String getString(String key, String defValue) {
		return sp(SP_NAME).getString(key, defValue);
	}

	public static void putString(String key, String value) {
		// commit writes synchronously and blocks the caller until the value is stored.
		sp(SP_NAME).edit().putString(key, value).commit();
	}

	/**
	 * A missing key reads as the empty string here as well.
	 */
	public static String getStringBySp(String spName, String key) {
		return sp(spName).getString(key, "");
	}
}
