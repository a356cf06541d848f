package com.sec.util.hash;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;

/**
 * 128-bit MD5 hashes as BitSets.
 */
public class Md5Hash {
	public static BitSet hash128(String str) {
		// BitSet.valueOf reads bytes little-endian: bit 0 is the low bit of the first digest byte.
		return BitSet.valueOf(digest().digest(str.getBytes(StandardCharsets.UTF_8)));
	}

	/** The hash of the rest of the stream, or null when it cannot be read. */
	public static BitSet hash128(InputStream in) {
		return hash128(in, Long.MAX_VALUE);
	}

	/** The hash of the next length bytes of the stream, or null when it cannot be read. */
	public static BitSet hash128(InputStream in, long length) {
		MessageDigest md5 = digest();
		byte[] buffer = new byte[8192];
		try {
			while (length > 0) {
				// A read never asks for more than the bytes left.
				int len = in.read(buffer, 0, (int) Math.min(buffer.length, length));
				if (len < 0) {
					// A stream that ends early is hashed as far as it goes.
					break;
				}
				md5.update(buffer, 0, len);
				length -= len;
			}
		} catch (IOException e) {
			return null;
		}
		return BitSet.valueOf(md5.digest());
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
