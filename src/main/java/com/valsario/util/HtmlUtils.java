package com.valsario.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HtmlUtils {
	private static final int KiloByte = 1024;


	private HtmlUtils() {
	}

	public static abstract class FileDownloadCallback {
		protected int progress = 0;

		public abstract void beforeDownload();

		public abstract void afterDownload();

		public abstract void whileDownloading();

		public static FileDownloadCallback CreateDefaultCallback() {
			return new FileDownloadCallback() {
				@Override
				public void whileDownloading() {

				}

				@Override
				public void beforeDownload() {

				}

				@Override
				public void afterDownload() {

				}
			};
		}

		public void updateProgress(int progress) {
			this.progress = progress;
			whileDownloading();
		}

		public int getProgress() {
			return this.progress;
		}
	}

	public static String GetStringFromInputStream(InputStream inputStream) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stringBuilder.toString();
	}
}
