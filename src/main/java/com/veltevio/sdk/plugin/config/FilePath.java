package com.veltevio.sdk.plugin.config;

import android.app.Application;

import java.io.File;

/**
 * The SDK's folders under the app's storage: its data root, the installed plugins, their backup
 * (on external storage where there is one), and the plugin's unzipped dex files, optimized dex
 * files and libraries.
 */
public class FilePath {
	/**
	 * These are null until init runs, and LogTool writes no file while the data root is null.
	 */
	public static String GUOPAN_SDK_DATA_ROOT;
	public static String GUOPAN_SDK_PLUGIN_ROOT;
	public static String GUOPAN_SDK_PLUGIN_BACKUP;
	public static String GUOPAN_SDK_PLUGIN_DEX;
	public static String GUOPAN_SDK_PLUGIN_DEX_OPT;
	public static String GUOPAN_SDK_PLUGIN_DEX_LIB;

	public static void init(Application application) {
		GUOPAN_SDK_DATA_ROOT = application.getFilesDir() + File.separator + "gp_sdk";
		GUOPAN_SDK_PLUGIN_ROOT = GUOPAN_SDK_DATA_ROOT + File.separator + "plugin";
		File external = application.getExternalFilesDir(null);
		// getExternalFilesDir returns null when there is no external storage, and the backup then
		// sits under the data root.
		GUOPAN_SDK_PLUGIN_BACKUP = (external != null ? external.getPath() : GUOPAN_SDK_DATA_ROOT)
				+ File.separator + "gp_sdk_plugin_backup";
		GUOPAN_SDK_PLUGIN_DEX = GUOPAN_SDK_PLUGIN_ROOT + File.separator + "dex";
		GUOPAN_SDK_PLUGIN_DEX_OPT = GUOPAN_SDK_PLUGIN_ROOT + File.separator + "dex_opt";
		GUOPAN_SDK_PLUGIN_DEX_LIB = GUOPAN_SDK_PLUGIN_ROOT + File.separator + "dex_lib";
		// Only the plugin root is made here, so the dex folders must be made by whoever writes to
		// them.
		makeRoot(GUOPAN_SDK_PLUGIN_ROOT);
	}

	/**
	 * The result of mkdirs is ignored: an existing folder and one that cannot be made both return
	 * false.
	 */
	public static void makeRoot(String path) {
		new File(path).mkdirs();
	}
}
