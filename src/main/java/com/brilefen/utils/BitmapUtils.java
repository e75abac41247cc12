/*
 * Decodes, resizes, encodes and creates Android bitmaps. Decoding first reads only an image's
 * bounds to pick a sample size, then decodes once at that reduced resolution. compressBitmap feeds
 * that decoded result into PNG encoding. A content URI can be copied into a cache file so it has a
 * path to decode.
 */
package com.brilefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.synotix.lafdict.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class BitmapUtils {

    @Nullable
    public static byte[] compressBitmap(String path, int maxWidth, int maxHeight) {
        Bitmap bm = readBitmap(path, maxWidth, maxHeight);
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        bm.compress(Bitmap.CompressFormat.PNG, 80, out);
        return out.toByteArray();
    }

    public static byte[] saveBitmap(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        bm.compress(Bitmap.CompressFormat.PNG, 80, out);
        return out.toByteArray();
    }

    @Nullable
    public static Bitmap readBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        if (opts.outHeight < 0 || opts.outWidth < 0) {
            return null;
        }

        // The sample size comes from integer ratios. For example, 4000x3000 with a 1000x1000 limit
        // gives width 4000/(3000/1000)=1333. That exceeds 1000, so sampleSize = 4000/1000 = 4.
        int sampleSize;
        int width;
        if (opts.outHeight > maxHeight) {
            width = opts.outWidth / (opts.outHeight / maxHeight);
        } else {
            width = opts.outWidth;
        }

        if (width > maxWidth) {
            sampleSize = opts.outWidth / maxWidth;
        } else {
            sampleSize = opts.outWidth / width;
        }

        // Fresh options drop inJustDecodeBounds so the second decode returns pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Only shrinks by width: a bitmap wider than deviceWidth gets that width and a proportional
     * height, so 2000x1000 at 1000 gives 1000/(2000/1000.0) = 500. Narrower bitmaps keep their
     * size.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int deviceWidth, int deviceHeight) {
        int width, height;
        if (bm.getWidth() > deviceWidth) {
            width = deviceWidth;
            height = (int) (bm.getHeight() / (bm.getWidth() / (double) deviceWidth));

        } else {
            width = bm.getWidth();
            height = bm.getHeight();
        }
        return Bitmap.createScaledBitmap(bm, width, height, true);

    }


    public static Bitmap createRandomColorBitmap(Context context, int width, int height) {
        int colors[] = new int[] {
                R.color.LightYellow,
                R.color.LemonChiffon,
                R.color.Cornsilk,
                R.color.Seashell,
                R.color.PapayaWhip,
                R.color.BlanchedAlmond,
                R.color.MistyRose,
                R.color.Bisque,
                R.color.OldLace,
                R.color.LightGoldenrodYellow,
                R.color.Linen,
                R.color.Beige,
                R.color.AntiqueWhite,
                R.color.Wheat,
                R.color.LightCyan,
                R.color.PowderBlue,
        };
        // Picks one listed colour resource at random; RGB_565 suffices for an opaque single-colour
        // fill.
        int colorValue = ContextCompat.getColor(context, colors[new Random().nextInt(colors.length)]);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(colorValue);
        return bitmap;
    }


    /**
     * Reads dimensions without decoding pixels; both are negative when the file can't be decoded.
     */
    public static Size readBitmapSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return new Size(opts.outWidth, opts.outHeight);
    }


    @Nullable
    public static File saveFileIntoCache(Context context, Uri imageUri) {
        if (context == null || context.getContentResolver() == null) {
            return null;
        }
        InputStream is;
        try {
            is = context.getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
        if (is == null) {
            return null;
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Try-with-resources closes the input on every path, including when creating the temp file
        // fails.
        try (InputStream input = is) {
            File imageFile = File.createTempFile("img-", ".tmp", cacheDir);
            try (FileOutputStream output = new FileOutputStream(imageFile)) {
                IoUtils.copyStream(input, output);
            }
            return imageFile;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width , height , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The layout params must be present and hold real pixel sizes, because the view is laid
        // out at exactly that width and height before being drawn into the ARGB_8888 bitmap.
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(canvas);
        return bmp;
    }

}
