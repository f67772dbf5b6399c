/*
 * Returns a Bitmap for a URI string by trying a chain of disk caches first, then decoding from a
 * local path, then downloading it. The caches live in mCaches, keyed by the requested (maxX, maxY)
 * box and created on first use. The (0, 0) entry serves as the base cache, which receives
 * full-size network results. Every public overload funnels into
 * createFromUriWithMaxDimensionWithCacheDirtyTimeout. After loading, that method either accepts a
 * cached hit only at the requested size, or scales and center-crops the bitmap and stores the copy
 * in the per-size cache.
 */
package com.velrerio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.core.shared.AsyncImageDecoder;
import com.velrerio.security.CrcUtils;
import com.velrerio.utils.Pair;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Set;

public class ImageCache {
    private static final String TAG = "ImageCache";
    private final String mCacheDirectoryPath;
    /**
     * When false, the target size comes from the larger requested dimension with the source aspect
     * ratio kept, instead of filling the exact requested box by cropping.
     */
    private boolean mCrop;

    /**
     * Key of the base cache: every request can fall back to it, and network downloads are written
     * there.
     */
    private static final Pair<Integer, Integer> BASE_RES = new Pair<Integer, Integer>(0, 0);

    /**
     * Holds one BitmapDiskCache per requested (maxX, maxY) pair, in a directory named
     * mCacheDirectoryPath plus "_WxH". Entries are added on first request and never removed.
     */
    private final HashMap<Pair<Integer, Integer>, BitmapDiskCache> mCaches = new HashMap<Pair<Integer, Integer>, BitmapDiskCache>();

    /**
     * Wraps a stream so that skip keeps going until n bytes are passed or the stream ends. It is
     * used for the network decode below.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // When the wrapped stream skips nothing, one byte is read to force progress. A
                // negative read means end of stream, so the loop stops and returns the shorter
                // count.
                if (bytesSkipped == 0L) {
                    int bytes = read();
                    if (bytes < 0) {
                        break;
                    }
                    bytesSkipped = 1; // read one byte
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    public ImageCache(final String cacheDirectoryName, boolean crop) {
        mCacheDirectoryPath = cacheDirectoryName;
        mCrop = crop;
    }

    public void flush() {
    }

    /**
     * With no size box and a Long.MAX_VALUE timeout, the version is 0 and the bitmap comes back at
     * whatever size was found, unresized.
     */
    public Bitmap createFromUri(String uri, boolean checkCacheOnly) {
        return createFromUriWithMaxDimensionWithCacheDirtyTimeout(uri, 0, 0, Long.MAX_VALUE, checkCacheOnly, true);
    }

    public Bitmap createFromUriWithMaxDimension(String uri, int maxDimensionX, int maxDimensionY, boolean checkCacheOnly) {
        return createFromUriWithMaxDimensionWithCacheDirtyTimeout(uri, maxDimensionX, maxDimensionY, Long.MAX_VALUE,
                checkCacheOnly, true);
    }

    public Bitmap createFromUriWithCacheDirtyTimeout(String uri, long dirtyCacheTimeoutMillis, boolean checkCacheOnly) {
        return createFromUriWithMaxDimensionWithCacheDirtyTimeout(uri, 0, 0, dirtyCacheTimeoutMillis, checkCacheOnly,
                true);
    }

    /**
     * Passes crop as false, so the returned bitmap skips the resize step entirely.
     */
    public Bitmap createFromUriWithNoStupidScaling(String uri) {
        return createFromUriWithMaxDimensionWithCacheDirtyTimeout(uri, 0, 0, Long.MAX_VALUE, false, false);
    }

    /**
     * Lookup order is: the exact-size cache, then any cache whose box is at least as large in both
     * dimensions, then the base cache. Unless checkCacheOnly is set, and only for a non-empty URI,
     * it then tries a local path decode and finally a network download. Returns null when every
     * step yields nothing or the cache-only size check rejects the hit.
     */
    public Bitmap createFromUriWithMaxDimensionWithCacheDirtyTimeout(String uriString, int maxDimensionX,
            int maxDimensionY, long dirtyCacheTimeoutMillis, boolean checkCacheOnly, boolean crop) {
        Bitmap bitmap = null;
        // max bounds the local path decode and drives the aspect-preserving size used when mCrop
        // is false.
        int max = Math.max(maxDimensionX, maxDimensionY);
        final Pair<Integer, Integer> RES = new Pair<Integer, Integer>(maxDimensionX, maxDimensionY);
        BitmapDiskCache cache = mCaches.get(RES);
        BitmapDiskCache baseCache = mCaches.get(BASE_RES);
        // The base cache is created before the exact cache, so the fallback lookup and the network
        // store below always have one.
        if (baseCache == null) {
            baseCache = new BitmapDiskCache(mCacheDirectoryPath + "_" + BASE_RES.first.toString() + "x"
                    + BASE_RES.second.toString(), 0);
            mCaches.put(BASE_RES, baseCache);
        }
        if (cache == null) {
            cache = new BitmapDiskCache(mCacheDirectoryPath + "_" + RES.first.toString() + "x" + RES.second.toString(),
                    1024 * 1024);
            mCaches.put(RES, cache);
        }
        // CrcUtils.Crc64Long reduces the URI string to a long key that every cache shares for the
        // same URI.
        final long hash = CrcUtils.Crc64Long(uriString);
        long version = 0;
        try {
            // Example: a 60000 ms timeout at time 125000 gives version 2, which becomes 3 at
            // 180000. Long.MAX_VALUE yields 0 for any current time.
            version = System.currentTimeMillis() / dirtyCacheTimeoutMillis;
        } catch (Exception ex) {
            // A zero timeout leaves the version at 0.
        }
        try {
            bitmap = cache.getBitmap(hash, version, checkCacheOnly);
            if (bitmap == null) {
                final Set<Pair<Integer, Integer>> keys = mCaches.keySet();
                // Any cache whose box covers the request qualifies, including the exact one
                // already tried. HashMap iteration order decides which match wins.
                for (Pair<Integer, Integer> key : keys) {
                    if (key != null && key.first >= maxDimensionX && key.second >= maxDimensionY) {
                        bitmap = mCaches.get(key).getBitmap(hash, version, checkCacheOnly);
                        if (bitmap != null) {
                            break;
                        }
                    }
                }
            }
            if (bitmap == null) {
                bitmap = baseCache.getBitmap(hash, version, checkCacheOnly);
            }
            // Cache-only calls and empty URIs stop here, so nothing is read from local paths or
            // the network.
            if (!checkCacheOnly && uriString.length() > 0) {
                if (bitmap == null) {
                    // Decodes from a local path, bounded by max. This result is not written to any
                    // cache.
                    bitmap = PhotoUtils.getBitmapFromPath(uriString, max, 1024 * 1024);
                }
                if (bitmap == null) {
                    // A URISyntaxException or an I/O failure jumps to the catch below with bitmap
                    // still null.
                    final URI uri = new URI(uriString);
                    final URL url = uri.toURL();
                    final URLConnection conn = url.openConnection();
                    conn.connect();
                    final InputStream is = conn.getInputStream();
                    try {
                        FlushedInputStream fis = new FlushedInputStream(is);
                        bitmap = BitmapFactory.decodeStream(fis, null, AsyncImageDecoder.sOptions);
                    } finally {
                        // Only the raw connection stream is closed; the wrapper holds nothing
                        // else.
                        is.close();
                    }
                    // The network decode goes into the base cache at full size, also when the
                    // base cache is the one requested.
                    baseCache.putBitmap(hash, bitmap, version);
                }
            }

        } catch (Exception e) {
            // Failures are printed, and the method carries on with whatever bitmap it has,
            // possibly null.
            e.printStackTrace();
        }
        // When only checking the cache, keep the bitmap only if it already
        // has the requested dimensions.
        if (checkCacheOnly && bitmap != null) {
            // With either requested dimension 0, any cached bitmap passes the size check.
            int outWidth = maxDimensionX;
            int outHeight = maxDimensionY;
            if (outWidth == 0 || outHeight == 0) {
                outWidth = bitmap.getWidth();
                outHeight = bitmap.getHeight();
            }
            if (bitmap.getWidth() == outWidth && bitmap.getHeight() == outHeight) {
                // Already the desired dimensions.
            } else {
                bitmap = null;
            }
        } else {
            // An exception during resizing is swallowed, and the unscaled bitmap is returned.
            try {
                // Resizing runs only when crop is true. The result is either the original bitmap
                // or a new outWidth x outHeight copy.
                if (bitmap != null && crop && bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    float ratio = (float) width / (float) height;

                    int outWidth = maxDimensionX;
                    int outHeight = maxDimensionY;

                    if (!mCrop) {
                        // Example: a 400x300 source with max 200 gives ratio 1.33, so the target
                        // is 200x150; a 300x400 source gives 150x200.
                        outWidth = ratio < 1.0f ? (int) (max * ratio) : max;
                        outHeight = ratio < 1.0f ? max : (int) (max / ratio);
                    }

                    // A zero target, as from a (0, 0) request, keeps the source size, so no new
                    // bitmap is made.
                    if (outWidth == 0 || outHeight == 0) {
                        outWidth = bitmap.getWidth();
                        outHeight = bitmap.getHeight();
                    }
                    if (outWidth != width || outHeight != height) {
                        int srcHeight = height;
                        int srcWidth = width;
                        int divisor = 2; // Center point.
                        int x = srcWidth / divisor;
                        int y = srcHeight / divisor;
                        int dx0;
                        int dy0;
                        int sx0;
                        int sy0;
                        // Compares aspect ratios by cross-multiplication. A smaller left side
                        // means the target is narrower than the source.
                        if (outWidth * srcHeight < srcWidth * outHeight) {
                            // Excess on the left and the right.
                            sx0 = outWidth * srcHeight / outHeight;
                            // Example: 400x300 to 100x100 gives sx0 300 and center x 200, so dx0 =
                            // min(50, 100) = 50 and the source rect is (50,0)-(350,300).
                            dx0 = Math.max(0, Math.min(x - (sx0 / divisor), srcWidth - sx0));
                            // Use vertical portion of the source.
                            dy0 = 0;
                            sy0 = srcHeight;
                            srcWidth = sx0;
                            srcHeight = sy0;
                        } else {
                            // Excess on the top and the bottom.
                            sy0 = outHeight * srcWidth / outWidth;
                            // In the 400x300 to 200x150 fit case the ratios match, so sy0 =
                            // 150*400/200 = 300 and dy0 = 0: the whole image is scaled with no
                            // crop.
                            dy0 = Math.max(0, Math.min(y - (sy0 / divisor), srcHeight - sy0));
                            // Use horizontal portion of the source.
                            dx0 = 0;
                            sx0 = srcWidth;
                            srcWidth = sx0;
                            srcHeight = sy0;
                        }

                        Bitmap bmOut;
                        // The copy uses the bitmap config and dither flag from
                        // AsyncImageDecoder.sOptions, the same options as the network decode.
                        bmOut = Bitmap.createBitmap(outWidth, outHeight, AsyncImageDecoder.sOptions.inPreferredConfig);
                        Canvas canvas = new Canvas(bmOut);
                        Paint paint = new Paint();
                        paint.setDither(AsyncImageDecoder.sOptions.inDither);
                        paint.setFilterBitmap(true);
                        canvas.drawBitmap(bitmap, new Rect(dx0, dy0, dx0 + srcWidth, dy0 + srcHeight), new Rect(0, 0,
                                outWidth, outHeight), paint);
                        // The scaled copy goes to the per-size cache only when that is a different
                        // object from the base cache. This way the base cache receives only what
                        // the network step puts there.
                        if (cache != baseCache) {
                            cache.putBitmap(hash, bmOut, version);
                        }
                        bitmap = bmOut;
                    }
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }
}
