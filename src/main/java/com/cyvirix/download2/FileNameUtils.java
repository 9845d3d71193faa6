package com.cyvirix.download2;

public class FileNameUtils {

	/**
	 * Drops the characters that a file name can't hold: path separators, control characters and
	 * those reserved on common file systems, e.g. "a/b:c?.mp3" gives "abc.mp3".
	 */
	public static String sanitize(String name) {
		// A name made only of dropped characters comes back empty; null throws.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}
}
