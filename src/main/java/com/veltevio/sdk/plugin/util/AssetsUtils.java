/*
 * Copies one file out of the app's assets, using the application held by ApplicationUtils.
 */
package com.veltevio.sdk.plugin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AssetsUtils {
	/** Copies the app's asset to dest, making its folder; false when it cannot. */
	public static boolean copyAssetsDataToSdcard(String dest, String assetName) {
		try {
			File target = new File(dest);
			target.getParentFile().mkdirs();
			InputStream in = ApplicationUtils.getApplication().getAssets().open(assetName);
			// REPLACE_EXISTING overwrites an earlier copy at dest instead of failing on it.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
			return true;
		} catch (IOException e) {
			LogTool.w("AssetsUtils", "copy " + assetName + ": " + e);
			return false;
		}
	}
}
