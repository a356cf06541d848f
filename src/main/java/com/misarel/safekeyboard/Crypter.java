package com.misarel.safekeyboard;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the class's own key, for the app's private files.
 */
public class Crypter {
	/**
	 * DES uses exactly 8 key bytes, and this array has 8.
	 */
	private static final byte[] KEY = {0x6A, 0x29, 0x49, 0x7A, 0x2F, 0x14, 0x5B, 0x62};
	private static final Crypter instance = new Crypter();

	public static Crypter getInstance() {
		return instance;
	}

	public byte[] encryptDes(byte[] data) {
		return des(Cipher.ENCRYPT_MODE, data);
	}

	/** The decrypted bytes as UTF-8 text, or null when they do not decrypt. */
	public String decryptDes(byte[] data) {
		byte[] plain = des(Cipher.DECRYPT_MODE, data);
		return plain == null ? null : new String(plain, java.nio.charset.StandardCharsets.UTF_8);
	}

	private static byte[] des(int mode, byte[] data) {
		try {
			// PKCS5 pads to the next 8-byte block, always adding at least one byte. For example,
			// 13 bytes encrypt to 16, and 16 to 24.
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
