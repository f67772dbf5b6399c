/*
 * Static helpers for bitmaps and intents: rotating a bitmap, choosing a decode sample size from
 * bounds already read, opening a map location and building a set-as intent. None of them keeps
 * state.
 */
package com.velrerio.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

public class Util {
    /**
     * Returns the bitmap turned clockwise by degrees. The input is recycled when a new bitmap is
     * made; null or 0 degrees returns the input.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            // Pivots at the centre so the turned image is not shifted.
            m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
            Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // createBitmap can return the input itself; recycling it then would destroy the
            // result.
            if (rotated != b) {
                b.recycle();
                b = rotated;
            }
        }
        return b;
    }

    /**
     * The power-of-two inSampleSize for the bounds in options: the smallest that brings the pixel
     * count within maxNumOfPixels, raised further while the shorter side stays at least
     * minSideLength. A limit <= 0 is no limit, and unknown bounds (<= 0) give 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        final int w = options.outWidth;
        final int h = options.outHeight;
        int sampleSize = 1;
        if (w <= 0 || h <= 0) {
            return sampleSize;
        }
        if (maxNumOfPixels > 0) {
            // The long cast keeps the product from overflowing int on large images. Example: 4000
            // by 3000 with a limit of 1,000,000 gives 12M, then 3M, then 1000 by 750 = 750,000,
            // which fits at 4.
            while ((long) (w / sampleSize) * (h / sampleSize) > maxNumOfPixels) {
                sampleSize *= 2;
            }
        }
        if (minSideLength > 0) {
            // Continuing that example with minSideLength 300: 3000/8 = 375 >= 300 raises the size
            // to 8, and 3000/16 = 187 stops, giving 8. With 500 the size stays 4.
            while (Math.min(w, h) / (sampleSize * 2) >= minSideLength) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Opens a maps application at the location.
     */
    public static void openMaps(Context context, double latitude, double longitude) {
        final String point = latitude + "," + longitude;
        // The point appears both as the location and as the query. With no app for geo URIs,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        context.startActivity(intent);
    }

    /**
     * An ACTION_ATTACH_DATA intent for the image, to set it as wallpaper, contact photo and so on.
     */
    public static Intent createSetAsIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, mimeType);
        // The type goes both into the intent type and into a "mimeType" extra, for receivers that
        // read the extra.
        intent.putExtra("mimeType", mimeType);
        return intent;
    }
}
