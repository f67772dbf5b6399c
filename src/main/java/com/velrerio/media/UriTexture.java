/*
 * Loads a bitmap from a URI in two decode passes. The first pass reads only the image bounds. A
 * power-of-two sample size is then chosen, and the second pass decodes the pixels. decode picks an
 * HTTP(S) stream or the content resolver by scheme and always closes the stream. A
 * DecodeTimeoutThread shares the same Options object and can cancel the second pass.
 */
package com.velrerio.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriTexture {
    /**
     * Decodes the image at uri (content, file or http), halved as often as needed to fit
     * maxResolutionX by maxResolutionY. A decode still running after 10 seconds is cancelled.
     * Returns null when the data is no image.
     */
    public static Bitmap createFromUri(Context context, String uri, int maxResolutionX, int maxResolutionY,
            long cacheId, BitmapFactory.Options options) throws IOException, URISyntaxException {
        // A caller's Options object is changed: its bounds flag, sample size and any cancel
        // request stay set after the call.
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = true;
        // Each pass opens the URI anew, so an http source is fetched twice.
        decode(context, uri, options);
        int sampleSize = 1;
        // Example: a 4000 by 3000 image with limits 1024 by 768. 4000 > 1024 gives 2, 2000 > 1024
        // gives 4, and 1000 by 750 then fits, so sampleSize is 4.
        while (options.outWidth / sampleSize > maxResolutionX || options.outHeight / sampleSize > maxResolutionY) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Thread timeoutThread = new DecodeTimeoutThread("BitmapTimeoutThread", options);
        timeoutThread.start();
        try {
            return decode(context, uri, options);
        } finally {
            // Runs whether the decode returned or threw, so the sleeping thread wakes early and
            // never cancels a finished decode.
            timeoutThread.interrupt();
        }
    }

    private static Bitmap decode(Context context, String uri, BitmapFactory.Options options) throws IOException,
            URISyntaxException {
        URI parsed = new URI(uri);
        String scheme = parsed.getScheme();
        // Every scheme other than http and https goes through the content resolver, which opens
        // content and file URIs.
        InputStream stream = ("http".equals(scheme) || "https".equals(scheme)) ? parsed.toURL().openStream()
                : context.getContentResolver().openInputStream(Uri.parse(uri));
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    // Cancels the pending bitmap decode once a timeout has passed
    private static final class DecodeTimeoutThread extends Thread {
        final BitmapFactory.Options options;

        DecodeTimeoutThread(final String name, final BitmapFactory.Options options) {
            super(name);
            this.options = options;
        }

        @Override
        public void run() {
            try {
                // Waits 10 seconds; an interrupt before then skips the cancel and leaves the decode
                // running.
                Thread.sleep(10000);
                options.requestCancelDecode();
            } catch (final InterruptedException e) {
                // Do nothing
            }
        }
    }
}
