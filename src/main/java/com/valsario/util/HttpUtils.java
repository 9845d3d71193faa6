package com.valsario.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Only configures the connection; nothing is sent until the caller writes the body or reads
	 * the response.
	 */
	public static HttpURLConnection createPostUrlConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		return conn;
	}
}
