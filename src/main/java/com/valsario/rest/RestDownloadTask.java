package com.valsario.rest;

import com.valsario.base.AbsDownloadTask;
import com.valsario.base.SearchItem;
import com.cyvirix.download2.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;

/**
 * Downloads a file through the host's REST API with a request signed by the consumer.
 */
public class RestDownloadTask extends AbsDownloadTask {
	/**
	 * %s takes the item's id; the name is used only for the saved file.
	 */
	private static final String FILE_DOWNLOAD_URL = "https://api.4shared.com/v1_2/files/%s/download";

	private final OAuthConsumer consumer;
	private String downloadFilePath;

	public RestDownloadTask(OAuthConsumer consumer, String savePath, SearchItem item, Callback callback) {
		super(savePath, item, callback);
		this.consumer = consumer;
	}

	@Override
	public Boolean call() {
		// Sanitized so the name holds no separators, e.g. "a/b.mp3" is saved as "ab.mp3".
		File file = new File(savePath, FileNameUtils.sanitize(item.mName));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(String.format(FILE_DOWNLOAD_URL, item.mId)).openConnection();
			// Signed before the response code is read, because reading it is what sends the
			// request.
			consumer.sign(conn);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Made only after a 200 answer, so a refused request creates no folder.
			file.getParentFile().mkdirs();

			// This is -1 when the server sends no length; it goes to the callback unchanged.
			int max = conn.getContentLength();
			int count = 0;
			byte[] buff = new byte[8192];
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				int read;
				while ((read = in.read(buff)) != -1) {
					out.write(buff, 0, read);
					count += read;
					callback.updateProgress(count, max);
				}
			} finally {
				// Both streams close even when a read or write fails; the partly written file is
				// not removed.
				out.close();
				in.close();
			}
			// Set only on success, so the getter returns null for a failed task or one that has
			// not run.
			downloadFilePath = file.getAbsolutePath();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getDownloadFilePath() {
		return downloadFilePath;
	}
}
