package com.valsario.util;

public class FileSizeFormat {
	private static final int KB = 1024;
	private static final int MB = KB * 1024;
	private static final int GB = MB * 1024;
	
	private static final String UNIT_KB = "KB";
	private static final String UNIT_MB = "MB";
	private static final String UNIT_GB = "GB";

	private FileSizeFormat() {
	}

	public static String ToGigaByteString(long bytes) {
		return String.format("%." + "2f" + UNIT_GB, ToGigaBytes(bytes));
	}

	public static float ToGigaBytes(long bytes) {
		return bytes / (float) GB;
	}

	public static String ToKiloByteString(long bytes) {
		return String.format("%." + "2f" + UNIT_KB, ToKiloBytes(bytes));
	}

	public static float ToKiloBytes(long bytes) {
		return bytes / (float) KB;
	}

	public static String ToMegaByteString(long bytes) {
		return String.format("%." + "2f" + UNIT_MB, ToMegaBytes(bytes));
	}

	public static float ToMegaBytes(long bytes) {
		return bytes / (float) MB;
	}

	public static String ToAutoStyle(long bytes) {
		return (bytes < MB) ? ToKiloByteString(bytes) : ((bytes < GB) ? ToMegaByteString(bytes) : ToGigaByteString(bytes));
	}
}
