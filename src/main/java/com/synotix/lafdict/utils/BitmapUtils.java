/*
 * Image helpers. They decode a file at a reduced sample size, recompress it as PNG, shrink a
 * bitmap to fit given bounds, read dimensions without decoding pixels, and copy a content URI into
 * a temporary cache file. Most of them return null on failure instead of throwing.
 */
package com.synotix.lafdict.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	@Nullable
	public static byte[] compressBitmap(String filename, int width, int height) {
		Bitmap bitmap = readBitmap(filename, width, height);
		if(bitmap == null) {
			return null;
		}
		// 64 KiB is only the starting buffer capacity, and the stream grows as needed.
		ByteArrayOutputStream bytesStream = new ByteArrayOutputStream(1024 * 64);
		// PNG is lossless, so the quality argument of 80 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, bytesStream);
		return bytesStream.toByteArray();
	}

	@Nullable
	public static Bitmap readBitmap(String filename, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the dimensions. A file that cannot be decoded leaves them
		// negative, and null is returned.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		if(options.outHeight < 0 || options.outWidth < 0) {
			return null;
		}

		// h is the width that remains after fitting the height by integer division. For 4000x3000
		// with height 600: 3000/600 = 5, so h = 4000/5 = 800.
		int h = options.outHeight;
		if(h > height) {
			h = options.outWidth / (options.outHeight / height);
		} else {
			h = options.outWidth;
		}

		int scaleFactor;
		// Continuing the example with width 800: 800 is not above 800, so scaleFactor = 4000/800 =
		// 5. A 400x300 file that already fits gives 400/400 = 1, which is full size.
		if(h > width) {
			scaleFactor = options.outWidth / width;
		} else {
			scaleFactor = options.outWidth / h;
		}

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		// A sample size of n decodes about one pixel in n along each side.
		options2.inSampleSize = scaleFactor;
		return BitmapFactory.decodeFile(filename, options2);
	}

	/**
	 * Only shrinks, keeping the aspect ratio, to fit both width and height: 1600x1200 with width
	 * 800 gives 800x600. Smaller bitmaps keep their size.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		int w, h;
		if(bitmap.getWidth() > width) {
			w = width;
			h = (int)(bitmap.getHeight() / ((double)bitmap.getWidth() / width));
		} else {
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}
		if(h > height) {
			// Math.max keeps the width at least one pixel. For 10x10000 with height 100, 10/100
			// truncates to 0, so the width becomes 1.
			w = Math.max(1, (int)(w / ((double)h / height)));
			h = height;
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static Size readBitmapSize(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		// Only the bounds are decoded, so a failed decode gives negative dimensions and no
		// exception.
		return new Size(options.outWidth, options.outHeight);
	}

	public static File saveFileIntoCache(Context context, Uri uri) {
		// A missing context, resolver, stream or cache directory gives null, as does a failed
		// copy.
		if(context == null || context.getContentResolver() == null) {
			return null;
		}
		InputStream inputStream;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		if(inputStream == null) {
			return null;
		}
		File cacheDir = context.getCacheDir();
		if (cacheDir == null) {
			return null;
		}
		try {
			// createTempFile picks a new unique "img-*.tmp" name in the cache directory on each
			// call.
			File file = File.createTempFile("img-", ".tmp", cacheDir);
			IoUtils.copyStream(inputStream, new FileOutputStream(file));
			return file;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
