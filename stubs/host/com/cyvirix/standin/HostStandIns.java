package com.cyvirix.standin;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs the stand-ins for the device parts that Robolectric lacks: the media store provider and
 * ShadowMediaPlayer's media info (a duration from the byte length at 128 kbit/s). External storage
 * is one folder for the whole run, target/external-storage, so that paths taken once stay valid.
 */
public class HostStandIns {
	public static final Path EXTERNAL_STORAGE = Paths.get("target", "external-storage").toAbsolutePath();

	public static void install() {
		EXTERNAL_STORAGE.toFile().mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(HostStandIns::mediaInfo);
		awaitServers();
	}

	/** Milliseconds of audio in that many bytes at 128 kbit/s. */
	static long durationOf(long bytes) {
		// A fixed 128 kbit/s, where a real player reads the length from the stream. 33017 bytes
		// give 2063 ms.
		return bytes * 8 / 128;
	}

	/** The media's info, or null for a source that can't be read. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		long bytes = -1;
		try {
			if (path.startsWith("http")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bytes = conn.getContentLengthLong();
				}
				conn.disconnect();
			} else if (new File(path).isFile()) {
				bytes = new File(path).length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) durationOf(bytes), 0);
	}

	/** Waits, up to 30 seconds, for the stand-in servers that Maven starts beside the tests. */
	private static void awaitServers() {
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
