package com.valsario.util;

public class FSharedUtils {
	
	private static final int KB = 1024;
	private static final int MB = KB * 1024;
	private static final int GB = MB * 1024;

	private static final String UNIT_KB = "KB";
	private static final String UNIT_MB = "MB";
	private static final String UNIT_GB = "GB";

	public static long ToApproximateBytes(String size) {
		long bytes = -1;
		size = size.trim().replace(",", "");

		if (size.endsWith(UNIT_KB)) {
			bytes = (long) (KB * Double.valueOf(size.replace(UNIT_KB, "").trim()));
		} else if (size.endsWith(UNIT_MB)) {
			bytes = (long) (MB * Double.valueOf(size.replace(UNIT_MB, "").trim()));
		} else if (size.endsWith(UNIT_GB)) {
			bytes = (long) (GB * Double.valueOf(size.replace(UNIT_GB, "").trim()));
		}

		return bytes;
	}
}
