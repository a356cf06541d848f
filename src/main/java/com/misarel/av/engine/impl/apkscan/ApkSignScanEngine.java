package com.misarel.av.engine.impl.apkscan;

import android.content.Context;

import com.misarel.av.engine.ScanItem;
import com.misarel.av.util.MD5;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flags an APK whose file MD5 is an apk_md5 of the cheat library (the app's private file pk2svd:
 * package name -> array of {apk_md5, apk_name, ...}), and names it by that entry's apk_name.
 */
public class ApkSignScanEngine {
	private static ApkSignScanEngine instance;

	public static synchronized ApkSignScanEngine getInstance(Context context) {
		if (instance == null) {
			instance = new ApkSignScanEngine();
		}
		return instance;
	}

	/** 1 when the item's APK is in the library, else 0. */
	public int executeScan(Context context, ScanItem item) {
		String md5 = MD5.getFileMD5(new File(item.getFilePath()));
		try {
			InputStream in = context.openFileInput("pk2svd");
			JSONObject library = new JSONObject(new String(readAll(in), "UTF-8"));
			for (Iterator<String> it = library.keys(); it.hasNext();) {
				JSONArray entries = library.getJSONArray(it.next());
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					if (entry.optString("apk_md5").equals(md5)) {
						item.setVirusName(entry.optString("apk_name"));
						return 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
