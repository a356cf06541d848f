package com.misarel.av.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.misarel.acsdk.api.CheatingItem;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the anti-cheat server through HttpComm: reports cheating apps (mode 1) and updates the
 * cheat library pk2svd (mode 0).
 */
public class VersionHelper {
	/** Statuses given to UpdateVersionListen. */
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_OK = 0;
	public static final int STATUS_UPDATED = 1;

	/**
	 * The request and answer JSON. update: {version} -> {version, url}, where url names a newer
	 * library or is absent; report: {version, items: [{apkName, pkgName, filePath, details}]}.
	 */
	static final String ACTION_UPDATE = "update";
	static final String ACTION_REPORT = "report";
	static final String FIELD_VERSION = "version";
	static final String FIELD_URL = "url";
	static final String FIELD_ITEMS = "items";

	private static final String LIBRARY = "pk2svd";
	private static final String PREFS = "acsdk";
	/**
	 * The request timeout in milliseconds, 15 s.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/** Stores the stream as the app's private file name. */
	public static void updateVirusData(Context context, InputStream in, String name) throws Exception {
		// MODE_PRIVATE replaces any earlier file of that name in full.
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.close();
		in.close();
	}

	/**
	 * Mode 1 reports the items on a thread of its own; mode 0 updates the library on the calling
	 * thread. Both end in listener.updateComplete(status, library version) when a listener is
	 * given.
	 */
	public static void updateVirus(final Context context, final UpdateVersionListen listener,
			int mode, final List<CheatingItem> items) {
		// Any mode other than 1 runs an update.
		if (mode == 1) {
			new Thread() {
				@Override
				public void run() {
					// The listener is called on this new thread, not the caller's.
					report(context, listener, items);
				}
			}.start();
		} else {
			update(context, listener);
		}
	}

	private static void report(Context context, UpdateVersionListen listener, List<CheatingItem> items) {
		int status = STATUS_FAILED;
		try {
			JSONArray array = new JSONArray();
			// A null list throws here and ends as STATUS_FAILED.
			for (CheatingItem item : items) {
				array.put(new JSONObject().put("apkName", item.apkName).put("pkgName", item.pkgName)
						.put("filePath", item.filePath).put("details", item.details));
			}
			// version() sends "0" until an update has stored one.
			JSONObject request = new JSONObject().put(FIELD_VERSION, version(context)).put(FIELD_ITEMS, array);
			// Any non-null answer counts as success. Its content is not read.
			if (HttpComm.postJsonWithContainer(context, ACTION_REPORT, request, TIMEOUT) != null) {
				status = STATUS_OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.updateComplete(status, version(context));
		}
	}

	private static void update(Context context, UpdateVersionListen listener) {
		int status = STATUS_FAILED;
		try {
			JSONObject request = new JSONObject().put(FIELD_VERSION, version(context));
			JSONObject answer = HttpComm.postJsonWithContainer(context, ACTION_UPDATE, request, TIMEOUT);
			if (answer != null) {
				// An answer without url means no newer library: STATUS_OK, and nothing is
				// downloaded.
				status = STATUS_OK;
				String url = answer.optString(FIELD_URL);
				if (url.length() > 0) {
					InputStream in = HttpComm.get(url);
					// A null stream counts as failed, and the stored version stays.
					if (in == null) {
						status = STATUS_FAILED;
					} else {
						// The file is written before the version is saved. If writing fails, the
						// old version stays, and the next update asks again.
						updateVirusData(context, in, LIBRARY);
						// getString throws when the answer has a url but no version. The library
						// is then already replaced, yet the status is FAILED and the old version
						// stays.
						prefs(context).edit().putString(FIELD_VERSION, answer.getString(FIELD_VERSION)).commit();
						status = STATUS_UPDATED;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = STATUS_FAILED;
		}
		if (listener != null) {
			listener.updateComplete(status, version(context));
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String version(Context context) {
		// This is "0" until the first library download is stored.
		return prefs(context).getString(FIELD_VERSION, "0");
	}
}
