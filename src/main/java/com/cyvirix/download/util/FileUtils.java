/*
 * Returns the last path element only for an existing regular file, and otherwise null.
 */
package com.cyvirix.download.util;

import java.io.File;

public class FileUtils {
	public static String getFileName(String filePath) {
		File file = new File(filePath);

		if (file.isFile()) {
			return file.getName();
		}

		return null;
	}
}
