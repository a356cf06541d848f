/*
 * Hashes a file with MD5 in 8 KB reads and returns 32 lower-case hex digits; I/O errors reach the
 * caller.
 */
package com.ralratia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/** Lower-case hex MD5 of the file. */
	public static String getFileMD5String(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// Formatter treats a negative byte as unsigned, so -1 becomes ff and 10 becomes 0a,
			// always two digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
