/*
 * Pulls an application icon out of an APK file without installing it. The APK is added to a fresh
 * AssetManager, and its compiled manifest is scanned for the application tag's android:icon id.
 * That id is resolved through Resources built with the system display settings. The drawable is
 * turned into a bitmap and written as PNG, and any exception is logged and turns into false.
 */
package com.misarel.av.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;

public class ReadIcon {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Writes the APK's application icon as a PNG file at iconPath. Returns false when the APK has
	 * no icon or it cannot be read.
	 */
	public static boolean getIconFromApk2Path2(String apkPath, String iconPath, String privateDir) {
		try {
			AssetManager assets = new AssetManager();
			int cookie = assets.addAssetPath(apkPath);
			XmlResourceParser parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
			int icon = 0;
			while (parser.next() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG
						&& parser.getName().equals("application")) {
					icon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
				}
			}
			parser.close();
			// Zero is the default passed above, so it means no icon attribute was found.
			if (icon == 0) {
				return false;
			}
			Resources system = Resources.getSystem();
			Drawable drawable = new Resources(assets, system.getDisplayMetrics(),
					system.getConfiguration()).getDrawable(icon, null);
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// Non-bitmap drawables are drawn at their intrinsic size; one with no intrinsic
				// size (-1) makes createBitmap throw, which returns false.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.draw(new Canvas(bitmap));
			}
			FileOutputStream out = new FileOutputStream(iconPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			LogS.d("ReadIcon", "no icon in " + apkPath + ": " + e);
			return false;
		}
	}
}
