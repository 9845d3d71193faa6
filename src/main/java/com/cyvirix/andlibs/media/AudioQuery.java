package com.cyvirix.andlibs.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;

public class AudioQuery {

	/**
	 * The last column is the content URI as a quoted string literal, so each row carries which
	 * volume it came from.
	 */
	private static final String[] internalColumns = new String[] {
		Media._ID, //
		Media.DATA, //
		Media.TITLE,//
		Media.ARTIST,//
		Media.DURATION,//
		Media.ALBUM,//
		Media.ALBUM_ID ,//
		Media.IS_RINGTONE,//
		Media.IS_ALARM,//
		Media.IS_NOTIFICATION,//
		Media.IS_MUSIC,//
		"\"" + Media.INTERNAL_CONTENT_URI + "\"",//
	};

	private static final String[] externalColumns = new String[] {
		Media._ID, //
		Media.DATA, //
		Media.TITLE,//
		Media.ARTIST,//
		Media.DURATION,//
		Media.ALBUM,//
		Media.ALBUM_ID,//
		Media.IS_RINGTONE,//
		Media.IS_ALARM,//
		Media.IS_NOTIFICATION,//
		Media.IS_MUSIC,//
		"\""+Media.EXTERNAL_CONTENT_URI+"\"",//
	};

	// Audio files directly inside the directory, not in its subdirectories
	public static Cursor queryAudioUnderPath(String absoluteDir, ContentResolver resolver) {
		// anyUnderDir matches anything under the directory; inSubdir matches paths with one more
		// separator, so excluding it keeps direct children only. Underscores and percent signs in
		// the directory also act as LIKE wildcards.
		String anyUnderDir = absoluteDir + File.separator + "%";
		String inSubdir = absoluteDir + File.separator + "%" + File.separator + "%";

		return resolver.query(//
				Media.EXTERNAL_CONTENT_URI,//
				null,//
				Media.DATA + " LIKE ?" + " AND " + Media.DATA + " NOT LIKE ?",//
				new String[] { anyUnderDir, inSubdir },//
				null//
				);
	}

}
