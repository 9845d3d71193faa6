/*
 * Asks the system media scanner to index a single file. On KitKat and later it opens a
 * MediaScannerConnection, which scans when connected and disconnects when the scan completes.
 * Earlier versions send a scan-file broadcast instead. scanFile is the entry point and does not
 * keep the instance.
 */
package com.cyvirix.andlibs.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class MediaScanner {
	private boolean scanCompleted = false;
	private MediaScannerConnectionClient scannerClient;
	private MediaScannerConnection scannerConnection;

	@SuppressLint("NewApi")
	private MediaScanner(Context ac, final File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// KitKat support!
			scannerClient = new MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					// scanFile is issued from this callback because the scan request needs an
					// established connection.
					scannerConnection.scanFile(file.getAbsolutePath(), null);
				}

				@Override
				public void onScanCompleted(String path, Uri uri) {
					scannerConnection.disconnect();
					scanCompleted = true;
				}
			};
			scannerConnection = new MediaScannerConnection(ac, scannerClient);
			scannerConnection.connect();
		}else{
			// Old broadcast method for earlier versions
			ac.sendBroadcast(new Intent( //
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, //
					Uri.parse("file://" + file.getAbsolutePath())//
					));
		}
	}

	public static void scanFile(Context ac, File file) {
		new MediaScanner(ac, file);
	}
}
