package com.cyvirix.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: each query
 * loads the .mp3 files under external storage into an in-memory SQLite table (_id, _data, title,
 * album_id, duration) and runs the caller's selection on it. It holds no album art.
 */
public class MediaStoreStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (db == null) {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, album_id INTEGER, duration INTEGER)");
		}
		db.delete("audio", null, null);
		scan(Environment.getExternalStorageDirectory());
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f);
			} else if (f.getName().toLowerCase().endsWith(".mp3")) {
				ContentValues row = new ContentValues();
				row.put("_data", f.getAbsolutePath());
				row.put("title", f.getName().replaceFirst("(?i)\\.mp3$", ""));
				row.put("album_id", 0);
				// Duration comes from the file size and the title from the file name, where the
				// device's media store reads the file's tags.
				row.put("duration", HostStandIns.durationOf(f.length()));
				db.insert("audio", null, row);
			}
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		throw new FileNotFoundException("no album art: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
