/*
 * Downloads a URL over HTTP with the Apache client into a file or stream, reporting percentage
 * progress to an optional listener. download rejects responses whose Content-Type contains
 * text/html, returning false without writing; otherwise it copies the body and returns true.
 */
package com.cyvirix.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader {

	public static HttpResponse request(String url) throws IOException {
		HttpClient client = new DefaultHttpClient();

		HttpGet request = new HttpGet(url);

		request.getRequestLine().getUri();

		return client.execute(request);
	}

	/**
	 * A null URL returns false before the file is opened, so no file is created; the stream is
	 * closed even when download throws.
	 */
	public static boolean downloadToFile(File destFile, String url, ProgressListener listener) throws IOException {
		if (url == null) {
			return false;
		}

		FileOutputStream fos = new FileOutputStream(destFile);
		try {
			return download(fos, url, listener);
		} finally {
			fos.close();
		}
	}

	public static boolean download(OutputStream destOutputStream, String url, ProgressListener listener)
			throws IOException {
		if (listener != null) {
			listener.onStart();
		}

		HttpResponse response = request(url);

		if (isHtmlResponse(response)) {
			return false;
		}

		HttpEntity entity = response.getEntity();

		if (entity != null && destOutputStream != null) {
			InputStream instream = entity.getContent();

			try {
				byte[] buffer = new byte[1024];

				int readedBytes = 0;
				int sum = 0;
				// The loop stops at end of stream or once the byte count equals the declared
				// length. Example: a length of 2048 with full 1024-byte reads gives progress 50,
				// then 100, then breaks.
				while ((readedBytes = instream.read(buffer)) != -1) {
					sum += readedBytes;
					destOutputStream.write(buffer, 0, readedBytes);
					// Without a content length no share of it can be told.
					if (listener != null && entity.getContentLength() > 0) {
						listener.setProgress((int) (((float) sum / (float) entity.getContentLength()) * 100));
					}

					if (sum == entity.getContentLength()) {
						break;
					}

				}

				if (listener != null) {
					listener.onComplete();
				}

			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} finally {
				entity.consumeContent();
			}
		}

		// Also returns true when there is no entity or no output stream, with nothing written.
		return true;
	}

	public static boolean isHtmlResponse(HttpResponse res) {
		Header[] headers = res.getAllHeaders();
		boolean result = false;

		for (int i = 0; i < headers.length; ++i) {
			Header header = headers[i];

			// Names and values are compared in lower case, so "Content-Type: Text/HTML;
			// charset=utf-8" also counts.
			String headerKey = header.getName().toLowerCase(Locale.getDefault());
			String headerValue = header.getValue().toLowerCase(Locale.getDefault());

			// headerKey로 분기
			if (headerKey.equals("content-type") && headerValue.contains("text/html")) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * setProgress stores the value before calling onProgress, so subclasses can read the new value
	 * from progress there.
	 */
	public static abstract class ProgressListener {
		protected int progress = 0;

		public abstract void onStart();

		public void setProgress(int progress) {
			this.progress = progress;
			onProgress();
		}

		public abstract void onProgress();

		public abstract void onComplete();
	}

}
