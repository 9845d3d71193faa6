/*
 * Decodes bitmaps from resources, the album-art provider or byte arrays without loading them at
 * full size. Each decode first reads only the bounds, then picks a power-of-two sample size with
 * calculateInSampleSize, decodes at that size, and stretches the result to the exact target with
 * createScaledBitmap. decodeResourceScaled and decodeByteArrayScaled take the target in dp and
 * convert it to pixels from the display metrics; loadAlbumArt takes pixels.
 */
package com.cyvirix.andlibs.bitmap;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Example: 1000x800 to 100x100 starts with halves 500x400 and reaches sample 4 at 125x100,
	 * where 100 > 100 fails. Decoding at 1/4 gives 250x200, still at least the requested size.
	 */
	public static int calculateInSampleSize(//
			int width, int height,//
			int reqWidth, int reqHeight// final size
	) {
		// The -1 result covers unknown bounds from a failed decode; BitmapFactory treats sample
		// sizes below 1 as 1.
		if (width < 1 || height < 1 || reqWidth < 1 || reqHeight < 1) {
			return -1;
		}
		int inSampleSize = 1;

		int halfHeight = height >> 1; // height/2
		int halfWidth = width >> 1;

		// Calculate the largest inSampleSize value that is a power of 2 and
		// keeps both
		// height and width larger than the requested height and width.
		while ((halfWidth > reqWidth) && (halfHeight > reqHeight)) {
			halfHeight >>= 1;// halfHeight/2;
			halfWidth >>= 1;
			inSampleSize <<= 1;
		}

		return inSampleSize;
	}

	public static Bitmap decodeResourceScaled(//
			Context ac,//
			int resId, //
			int reqWidth, int reqHeight//
	) {
		WindowManager windowManager = ((WindowManager) ac.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Converts dp to pixels and truncates; for example, 50dp at density 2.0 gives 100px.
		int wi = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reqWidth, metrics);
		int hi = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reqHeight, metrics);

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(ac.getResources(), resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(//
				options.outWidth,//
				options.outHeight,//
				wi,//
				hi//
		);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap src = BitmapFactory.decodeResource(ac.getResources(), resId, options);
		if (src == null) {
			return null;
		}
		// Stretches to exactly wi by hi, so the aspect ratio is not preserved.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, wi, hi, true);
		// createScaledBitmap can return the source itself when the sizes already match, so src is
		// recycled only when the size differs.
		if (hi != src.getHeight()//
				|| wi != src.getWidth()) {
			src.recycle();
		}
		return scaledBitmap;
	}

	public static Bitmap loadAlbumArt(Context ac, long album_id, //
			int scaledWidth, int scaledHeight) {
		Bitmap bitmap = null;
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		ContentResolver res = ac.getContentResolver();
		// The album id is appended to the album-art content URI.
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = res.openFileDescriptor(uri, "r");

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

				options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth,//
						options.outHeight, //
						scaledWidth, scaledHeight);

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),//
						null, options);
				if (bitmap != null) {

					// After the second decode, outWidth and outHeight hold the sampled size, so
					// the bitmap is rescaled only when that differs from the target.
					if (options.outWidth != scaledWidth//
							|| options.outHeight != scaledHeight) {
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(//
								bitmap,//
								scaledWidth,//
								scaledHeight,//
								true//
								);
						bitmap.recycle();
						bitmap = scaledBitmap;
					}
				}
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
			} finally {
				// Open and decode errors are swallowed, so the caller gets null unless a bitmap
				// was already decoded. The descriptor is closed on every path.
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return bitmap;
	}

	public static Bitmap decodeByteArrayScaled(Context ac, //
			byte[] data, int reqWidth, int reqHeight//
	) {
		Bitmap src = null;
		// Null data returns null without any decoding.
		if (data != null) {
			try {
				WindowManager windowManager = ((WindowManager) ac.getSystemService(Context.WINDOW_SERVICE));
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				int wi = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reqWidth, metrics);
				int hi = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reqHeight, metrics);

				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);

				options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth,//
						options.outHeight, //
						wi, hi);

				options.inJustDecodeBounds = false;

				src = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// If the decode yields null, createScaledBitmap throws and the catch turns the
				// result into null.
				src = Bitmap.createScaledBitmap(src, wi, hi, true);
			} catch (Exception e) {
				e.printStackTrace();
				src = null;
			}
		}
		return src;
	}

}
