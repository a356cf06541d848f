/*
 * Static helpers for the game: the external storage root, a bitmap decoded from an asset, and a
 * text fetched from TextManager by key.
 */
package com.ralratia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Device {
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** The image of an asset file, or null when it is missing. */
	public static Bitmap getImageFromAssetsFile(String fileName) {
		try {
			// Relies on Cocos2dxActivity's static context, so the game activity must exist before
			// this is called.
			InputStream is = Cocos2dxActivity.getContext().getAssets().open(fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (IOException e) {
			return null;
		}
	}

	public static String getUpdateString() {
		return TextManager.getText("UPDATE_TEXT_CKSO");
	}
}
