package com.misarel.av.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
	/** Lower-case hex MD5 of the file, or null when it cannot be read. */
	public static String getFileMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			// Signum 1 reads the digest as unsigned. %032x restores the leading zeros BigInteger
			// drops, so the result is always 32 characters.
			return String.format("%032x", new java.math.BigInteger(1, digest.digest()));
		} catch (Exception e) {
			// Any failure, a missing file included, gives null.
			e.printStackTrace();
			return null;
		}
	}
}
