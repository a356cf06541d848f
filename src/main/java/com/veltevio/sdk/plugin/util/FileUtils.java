package com.veltevio.sdk.plugin.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
	/** Copies the file, making the target's folder; false when it cannot. */
	public static boolean copyFile(String src, String dest) {
		try {
			File target = new File(dest);
			// dest must have a parent folder, as in AssetsUtils.
			target.getParentFile().mkdirs();
			Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LogTool.w("FileUtils", "copy " + src + ": " + e);
			return false;
		}
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteFile(String path) {
		if (!StringUtils.isEmpty(path)) {
			delete(new File(path));
		}
	}

	private static void delete(File file) {
		// listFiles is null for a plain file or an unreadable folder, so both go straight to
		// delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children go first because a folder is deleted only once empty; failed deletions are
		// ignored.
		file.delete();
	}

	/** The file's text; empty when it cannot be read. */
	public static StringBuilder readFile(String path, String charset) {
		StringBuilder text = new StringBuilder();
		try {
			// An unknown charset name throws an exception that this catch does not handle.
			text.append(new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset)));
		} catch (IOException e) {
			LogTool.w("FileUtils", "read " + path + ": " + e);
		}
		return text;
	}
}
