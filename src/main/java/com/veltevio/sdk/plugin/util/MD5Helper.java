/*
 * Hashes either a string's UTF-8 bytes or a stream read in 8 KB chunks, and formats the 16-byte
 * digest as 32 lower-case hex characters.
 */
package com.veltevio.sdk.plugin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5s.
 */
public class MD5Helper {
	public static String encode(String text) {
		MessageDigest md5 = md5();
		return hex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getFileMD5(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return getFileMD5(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads to the end of the stream but leaves it open; the File overload closes the stream it
	 * opens itself.
	 */
	public static String getFileMD5(InputStream in) throws IOException {
		MessageDigest md5 = md5();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			md5.update(buffer, 0, len);
		}
		return hex(md5.digest());
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] digest) {
		// %032x pads with leading zeros, so a digest whose first byte is 0x00 still gives 32
		// characters.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
