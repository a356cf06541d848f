package com.misarel.av.engine.impl.apkscan;

import android.content.Context;

import com.misarel.av.engine.ScanItem;
import com.misarel.av.util.MD5;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flags an APK whose file MD5 is an apk_md5 of the cheat library (the app's private file pk2svd:
 * package name -> array of {apk_md5, apk_name, ...}), and names it by that entry's apk_name.
 */
public class ApkSignScanEngine {
	private static ApkSignScanEngine instance;
	private String libraryStamp;
	private Map<String, String> libraryNames;

	public static synchronized ApkSignScanEngine getInstance(Context context) {
		if (instance == null) {
			instance = new ApkSignScanEngine();
		}
		return instance;
	}

	/** 1 when the item's APK is in the library, else 0. */
	public int executeScan(Context context, ScanItem item) {
		// An unreadable file gives a null md5. The map never has a null key, because optString
		// never returns null, so the result is then 0.
		String md5 = MD5.getFileMD5(new File(item.getFilePath()));
		try {
			// Any error reading or parsing the library is printed and counts as no match.
			String name = namesByMd5(context).get(md5);
			if (name != null) {
				item.setVirusName(name);
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** apk_md5 -> apk_name of the library, read again only when the file has changed. */
	private synchronized Map<String, String> namesByMd5(Context context) throws Exception {
		File file = context.getFileStreamPath("pk2svd");
		// The stamp changes whenever the file is rewritten with a new time or length, so a library
		// update is picked up on the next scan. A missing file stamps as 0/0, and openFileInput
		// then throws.
		String stamp = file + "@" + file.lastModified() + "/" + file.length();
		if (!stamp.equals(libraryStamp)) {
			Map<String, String> names = new HashMap<String, String>();
			JSONObject library = new JSONObject(new String(readAll(context.openFileInput("pk2svd")), "UTF-8"));
			for (Iterator<String> it = library.keys(); it.hasNext();) {
				JSONArray entries = library.getJSONArray(it.next());
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					// The first entry seen for an md5 keeps its name, so the order of keys()
					// decides. An entry without apk_md5 is stored under "".
					if (!names.containsKey(entry.optString("apk_md5"))) {
						names.put(entry.optString("apk_md5"), entry.optString("apk_name"));
					}
				}
			}
			// A parse failure throws before these assignments, so map and stamp stay as before and
			// the next scan tries again.
			libraryNames = names;
			libraryStamp = stamp;
		}
		return libraryNames;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// Closes the stream it is given.
		in.close();
		return out.toByteArray();
	}
}
