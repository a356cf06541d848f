/*
 * Each call writes to logcat first. Then, under a class-wide lock, it appends one line of the form
 * level/tag: message to gp_sdk.log in the SDK data root. File logging is skipped until
 * FilePath.init has set that root. A failed write is reported only to logcat.
 */
package com.veltevio.sdk.plugin.util;

import android.util.Log;

import com.veltevio.sdk.plugin.config.FilePath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Logs to logcat and, when switched on, to the SDK's log file, each line Base64-encoded when
 * encoding is on.
 */
public class LogTool {
	/**
	 * volatile, so a switch set on one thread is seen by loggers on other threads.
	 */
	private static volatile boolean logFileOn;
	private static volatile boolean logFileEncodeOn;

	public static void setLogFileOn(boolean on) {
		logFileOn = on;
	}

	public static void setLogFileEncodeOn(boolean on) {
		logFileEncodeOn = on;
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		toFile("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		toFile("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		toFile("E", tag, msg);
	}

	private static synchronized void toFile(String level, String tag, String msg) {
		if (!logFileOn || FilePath.GUOPAN_SDK_DATA_ROOT == null) {
			return;
		}
		String line = level + "/" + tag + ": " + msg;
		if (logFileEncodeOn) {
			// The whole line, level and tag included, becomes one Base64 string.
			line = java.util.Base64.getEncoder().encodeToString(line.getBytes(StandardCharsets.UTF_8));
		}
		try {
			FileWriter writer = new FileWriter(FilePath.GUOPAN_SDK_DATA_ROOT + File.separator + "gp_sdk.log", true);
			writer.write(line + "\n");
			writer.close();
		} catch (IOException e) {
			Log.w(tag, "log file: " + e);
		}
	}
}
