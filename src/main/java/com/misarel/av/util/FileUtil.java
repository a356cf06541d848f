/*
 * Answers whether a path names an existing file or directory.
 */
package com.misarel.av.util;

import java.io.File;

public class FileUtil {
	public static boolean exists(String path) {
		return new File(path).exists();
	}
}
