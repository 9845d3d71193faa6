package com.valsario.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DownloadUtils {

	private static final String URL_PROTOCOL_HTTP = "http";
	private static final String URL_PROTOCOL_HTTPS = "https";

	public static enum Status {
		INITIALIZED, CONNECTED, PROGRESS, FINISH
	};

	public static interface DownloadCallback {
		public boolean connected(Map<String, List<String>> headers);

		public void updateProgress(int current, int max);

		public void finish();
	}

	private DownloadUtils() {

	}

	public static Status DownloadUrl(URL url, OutputStream output, DownloadCallback callback, List<String> cookies, String userAgent) throws IOException {
		Status status = Status.INITIALIZED;

		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("User-Agent", userAgent);
		for (String cookie : cookies) {
			conn.addRequestProperty("Cookie", cookie);
		}

		conn.connect();

		status = Status.CONNECTED;

		boolean accept = true;
		if (callback != null) {
			accept = callback.connected(conn.getHeaderFields());
		}

		if (accept) {// callback에서 false 반환시 다운로드 중지
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			byte[] buff = new byte[1024];
			int bytesRead = -1;
			int current = 0;
			int max = conn.getContentLength();
			while ((bytesRead = in.read(buff)) > 0) {
				output.write(buff, 0, bytesRead);
				current += bytesRead;
				if (callback != null) {
					callback.updateProgress(current, max);
				}
			}
			in.close();
			String protocol = url.getProtocol();
			if (URL_PROTOCOL_HTTP.equals(protocol)) {
				((HttpURLConnection) conn).disconnect();
			} else if (URL_PROTOCOL_HTTPS.equals(protocol)) {
				((HttpsURLConnection) conn).disconnect();
			}

			status = Status.FINISH;
			if (callback != null) {
				callback.finish();
			}
		}

		return status;
	}
}
