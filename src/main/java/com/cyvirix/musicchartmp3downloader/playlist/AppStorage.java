/*
 * Builds the app's storage path: a MusicChartMp3Downloader folder under the external storage root,
 * computed once when the class loads.
 */
package com.cyvirix.musicchartmp3downloader.playlist;

import android.os.Environment;

import java.io.File;

/**
 * the storage root..
 */
public class AppStorage extends BaseTabView {
	public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MusicChartMp3Downloader";

	protected AppStorage() {
		super(null);
	}

}
