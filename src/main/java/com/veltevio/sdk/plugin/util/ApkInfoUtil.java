package com.veltevio.sdk.plugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkInfoUtil {
	/** The certificate the APK's entries are signed with, or null when it is unsigned. */
	public static Certificate getCertificate(String apkPath) throws IOException {
		// Opened with verification, so each entry's signature is checked as the entry is read.
		JarFile jar = new JarFile(apkPath, true);
		try {
			byte[] buffer = new byte[8192];
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				// META-INF holds the signature files themselves, so they are skipped.
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				InputStream in = jar.getInputStream(entry);
				while (in.read(buffer) != -1) {
					// certificates are known once the entry has been read
				}
				in.close();
				Certificate[] certificates = entry.getCertificates();
				// Only the first entry checked counts, and only its first certificate.
				return certificates == null || certificates.length == 0 ? null : certificates[0];
			}
			// An APK holding only folders and META-INF has no entry to check.
			return null;
		} finally {
			jar.close();
		}
	}
}
