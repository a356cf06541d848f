/*
 * Extracts zip entries into a directory. It selects every entry, the entries under a
 * directory-style prefix (with the prefix stripped), or one exactly named entry. Entries whose
 * path would climb out of the target through '..' are skipped. Unchanged files can be left in
 * place after a size and MD5 comparison.
 */
package com.veltevio.sdk.plugin.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZipUtils {
	private static final String TAG = "UnZipUtils";

	/**
	 * isUpzipSucc is false when an exception stopped extraction; upzipFilePaths then keeps the
	 * paths recorded before the failure.
	 */
	public static class UpZipResult {
		public boolean isUpzipSucc;
		public List<String> upzipFilePaths;
	}


	public static UpZipResult unZipFiles(File zipFile, String descDir, String filePathPrefix, boolean isCheckTargetExistFirst) {
		UpZipResult result = new UpZipResult();
		result.upzipFilePaths = new ArrayList<String>();
		try {
			File pathFile = new File(descDir);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			ZipFile zip = new ZipFile(zipFile);
			for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String zipEntryName = entry.getName();
				if(isMatchPathPrefix(zipEntryName, filePathPrefix)) {
					String outPath = null;
					// A prefix ending in the separator is stripped from the entry name. For
					// example, descDir "/data/out/", prefix "res/" and entry "res/img/a.png" give
					// "/data/out/img/a.png". descDir is joined without adding a separator, and
					// every '*' becomes '/'.
					if(filePathPrefix.endsWith(File.separator)) {
						outPath = ((descDir + zipEntryName.substring(filePathPrefix.length())).toString()).replaceAll("\\*", "/");
					} else {
						outPath = ((descDir + zipEntryName).toString()).replaceAll("\\*", "/");
					}

					// Only the part after descDir is checked, so a '..' inside descDir itself does
					// not cause a skip.
					if (hasParentReference(outPath.substring(Math.min(descDir.length(), outPath.length())))) {
						LogTool.w(TAG, "skip entry outside " + descDir + ": " + zipEntryName);
						continue;
					}

					LogTool.i(TAG, zipEntryName + " unzip to " + outPath);	
					// An output path with no '/' makes lastIndexOf return -1 and substring throw,
					// which the outer catch turns into a failed result.
					File file = new File(outPath.substring(0, outPath
							.lastIndexOf('/')));
					if (file.exists()) {
						file.delete();
					}
					if (!file.exists()) {
						file.mkdirs();
					}

					if (new File(outPath).isDirectory()) {
						continue;
					}		

					File targetFile = new File(outPath);
					// An existing file is kept only when both its size and its MD5 match the
					// entry; otherwise it is overwritten.
					if(isCheckTargetExistFirst) {
						if(targetFile.isFile() && targetFile.exists()) {
							long targetFileSize = targetFile.length();
							long zipEntryFileSize = entry.getSize();
							LogTool.i(TAG, "targetFileSize "+targetFileSize+" zipEntryFileSize "+zipEntryFileSize);
							if(targetFileSize == zipEntryFileSize) {
								String fileInZipMd5 = MD5Helper.getFileMD5(zip.getInputStream(entry));
								String targetFileMd5 = MD5Helper.getFileMD5(targetFile);
								LogTool.i(TAG, "md5 is "+fileInZipMd5+" from zip entry "+zipEntryName);
								LogTool.i(TAG, "md5 is "+targetFileMd5+" from "+outPath);
								if(targetFileMd5.equals(fileInZipMd5)) {
									continue;
								}
							}
						}
					}

					LogTool.i(TAG, "begin copy "+zipEntryName+" to "+outPath);
					InputStream in = zip.getInputStream(entry);
					// The path is recorded before copying, so it is listed even if the copy then
					// throws.
					result.upzipFilePaths.add(outPath);
					OutputStream out = new FileOutputStream(outPath);
					byte[] buf1 = new byte[1024];
					int num = 0;
					int len;
					while ((len = in.read(buf1)) > 0) {
						out.write(buf1, 0, len);
						num++;
						if(num > 100000) {
							num = 0;
						}
					}
					in.close();
					out.flush();
					out.close();
					// With an exact-name prefix, scanning stops after the first matching entry is
					// written.
					if(!filePathPrefix.endsWith(File.separator)) {
						break;
					}
				}				
			}
			zip.close();
		} catch (Exception e) {
			LogTool.w(TAG, e.toString());
			result.isUpzipSucc = false;
			return result;
		}
		result.isUpzipSucc = true;
		return result;
	} 

	private static boolean hasParentReference(String relativePath) {
		// Backslashes are converted first, so "a\..\b" and "a/../b" both return true, while a name
		// like "a..b" does not.
		for (String part : relativePath.replace('\\', '/').split("/")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isMatchPathPrefix(String zipEntryName, String filePathPrefix) {
		// TextUtils.isEmpty is true for null or "", so an empty prefix matches every entry. A
		// prefix ending in the separator matches by startsWith; any other prefix matches only by
		// equality.
		if(TextUtils.isEmpty(filePathPrefix)) {
			return true;
		}
		if(filePathPrefix.endsWith(File.separator)) {
			return zipEntryName.startsWith(filePathPrefix);
		}			
		return zipEntryName.equals(filePathPrefix);
	}
}
