package com.velrerio.core.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import com.velrerio.data.BitmapDiskCache;
import com.velrerio.data.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets images on ImageViews. It tries the caches synchronously first, and otherwise decodes on one
 * background thread. Each view has at most one pending request: a newer request replaces the older
 * one.
 */
public class AsyncImageDecoder {
    private static final String TAG = "AsyncImageDecoder";
    private static final int CACHE_SIZE = 1048576;
    public static final ImageCache sImageCache = new ImageCache("imagecache", true);
    private static final BitmapDiskCache sBitmapCache = new BitmapDiskCache("custombitmapcache", CACHE_SIZE);
    public static final BitmapFactory.Options sOptions = new BitmapFactory.Options();
    static {
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel.
        sOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sOptions.inDither = false;
    }

    private ImageDecoder mDecoder;
    private Thread mDecodeThread;
    /**
     * Both collections are guarded by the mItems lock. The queue holds each pending view once,
     * oldest first, and the map holds that view's current request, also while it is decoded.
     */
    private Map<ImageView, DecodeItem> mItems = new HashMap<ImageView, DecodeItem>();
    private ArrayList<ImageView> mItemQueue = new ArrayList<ImageView>();

    // For overriding the default decoder.
    public static interface ImageDecoder {
        Bitmap decodeImage(Object imageData);
    }

    // For notifying the caller when an image has been decoded or its decode was aborted.
    public static interface ImageDecodeListener {
        void onDecoded(ImageView view);

        void onDecodeAborted(ImageView view);
    }

    private class DecodeItem {
        public ImageView view;
        public Object id;
        public ImageDecodeListener listener;
        public boolean rounded;
        public Bitmap bitmap = null;
        public boolean cropToFocus;

        public DecodeItem(ImageView view, Object id, ImageDecodeListener listener, boolean rounded, boolean cropToFocus) {
            this.view = view;
            this.id = id;
            this.listener = listener;
            this.rounded = rounded;
            this.cropToFocus = cropToFocus;
        }
    }

    public AsyncImageDecoder() {
        init(null);
    }

    public AsyncImageDecoder(ImageDecoder decoder) {
        init(decoder);
    }

    public static void onLowMemory() {
        Log.w(TAG, "! LowMemory: called.  Recycling all bitmaps.");
        sBitmapCache.onLowMemory();
        sImageCache.flush();
        System.gc();
    }

    private void init(ImageDecoder decoder) {
        mDecoder = decoder;
    }

    /**
     * At most one decode thread runs. It clears mDecodeThread and exits under the lock once the
     * queue is empty, so the next request starts a new thread.
     */
    private void startDecodeThread() {
        if (mDecodeThread == null) {
            mDecodeThread = new Thread("AsyncImageDecoder") {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    while (true) {
                        final DecodeItem current;
                        synchronized (mItems) {
                            if (mItemQueue.isEmpty()) {
                                mDecodeThread = null;
                                return;
                            }
                            // Takes the request off the queue but leaves it in the map while it is
                            // decoded. A new request for the same view replaces it there, and a
                            // removal or a finished update takes it out; the UI task below sees
                            // either and drops this result.
                            current = mItems.get(mItemQueue.remove(0));
                        }
                        if (current.id == null) {
                            removeIfCurrent(current);
                            fireOnDecodeAborted(current);
                            continue;
                        }
                        Bitmap bitmap = null;
                        // Ids that are not Strings can only be decoded by the custom decoder. The
                        // result is stored in the bitmap cache under the id's hashCode().
                        if (!(current.id instanceof String)) {
                            if (mDecoder == null) {
                                Log
                                        .w(TAG,
                                                "imageData wasn't a String and no custom decoder was specified. Decode request discarded.");
                                removeIfCurrent(current);
                                fireOnDecodeAborted(current);
                                continue;
                            }
                            bitmap = mDecoder.decodeImage(current.id);
                            sBitmapCache.putBitmap(current.id.hashCode(), bitmap, 0);
                        }
                        if (bitmap == null) {
                            bitmap = sBitmapCache.getBitmap(current.id.hashCode(), 0, false);
                        }
                        if (bitmap == null) {
                            try {
                                // When cropping to focus, the image is scaled to the view's dimensions.
                                if (current.cropToFocus) {
                                    bitmap =
                                            sImageCache.createFromUriWithMaxDimension((String) current.id, current.view.getWidth(), current.view.getHeight(),
                                                    false);
                                } else {
                                    bitmap = sImageCache.createFromUriWithNoStupidScaling((String) current.id);
                                }
                            } catch (Exception e) {
                            } catch (OutOfMemoryError e) {
                                onLowMemory();
                            }
                            if (bitmap != null && current.cropToFocus)
                                bitmap = cropToFocus(current.view, bitmap);
                        }
                        if (bitmap == null) {
                            Log.w(TAG, "Bitmap not found in any cache and could not be created. Decode request discarded.");
                            removeIfCurrent(current);
                            fireOnDecodeAborted(current);
                            continue;
                        }
                        current.bitmap = bitmap;
                        // The view is updated on the UI thread.
                        Core.postUiTask(new Runnable() {
                            public void run() {
                                boolean stillNeedsToBeResolved = true;
                                synchronized (mItems) {
                                    if (mItems.get(current.view) != current) {
                                        // The view has been re-assigned to decode a new image, or its
                                        // request was removed. No point in trying to update it with the
                                        // results from this decode request.
                                        stillNeedsToBeResolved = false;
                                    }
                                }
                                if (stillNeedsToBeResolved && !updateImageView(current)) {
                                    removeIfCurrent(current);
                                }
                            }
                        });
                    }
                }
            };
            mDecodeThread.start();
        }
    }

    /**
     * Drops the view's request from the map if it is still this one.
     */
    private void removeIfCurrent(DecodeItem item) {
        synchronized (mItems) {
            if (mItems.get(item.view) == item) {
                mItems.remove(item.view);
            }
        }
    }

    /**
     * The listener is told about the abort even though nothing was decoded. Nothing happens if no
     * request was pending for the view.
     */
    public void removePendingDecode(ImageView view) {
        DecodeItem item;
        synchronized (mItems) {
            item = mItems.remove(view);
            mItemQueue.remove(view);
        }
        fireOnDecodeAborted(item);
    }

    /**
     * Listeners of the cleared requests are not notified.
     */
    public void removeAllPendingDecodes() {
        synchronized (mItems) {
            mItems.clear();
            mItemQueue.clear();
        }
    }

    public void decodeImage(ImageView view, Object id) {
        decodeImage(view, id, null, false, true);
    }

    public void decodeImage(ImageView view, Object id, boolean rounded) {
        decodeImage(view, id, null, rounded, true);
    }

    /**
     * The request is queued before the synchronous attempt. A successful update removes it from
     * the queue again; otherwise the decode thread handles it.
     */
    public void decodeImage(ImageView view, Object id, ImageDecodeListener listener, boolean rounded, boolean cropToFocus) {
        DecodeItem item = new DecodeItem(view, id, listener, rounded, cropToFocus);
        addPendingDecode(item);
        decodeImage(item);
    }

    // Attempts to decode the image synchronously if possible.
    private void decodeImage(DecodeItem item) {
        // The ID is required to be not-null.
        // The ImageView is required to be not-null.
        if (item.id == null || item.view == null) {
            return;
        }
        // Try to resolve the item from the Bitmap cache first.
        if (updateImageViewFromBitmapCache(item)) {
            return;
        }
        // Try to resolve the item from the ImageCache next.
        if (updateImageViewFromImageCache(item)) {
            return;
        }
        startDecodeThread();
    }

    private void addPendingDecode(DecodeItem item) {
        synchronized (mItems) {
            mItems.put(item.view, item);
            // Removing and re-adding moves the view to the end of the queue, so it appears only
            // once.
            mItemQueue.remove(item.view);
            mItemQueue.add(item.view);
        }
    }

    private boolean updateImageViewFromImageCache(DecodeItem item) {
        if (!(item.id instanceof String)) {
            return false;
        } else {
            try {
                item.bitmap =
                        sImageCache.createFromUriWithMaxDimension((String) item.id, item.view.getWidth(), item.view.getHeight(), true);
            } catch (Exception e) {
                return false;
            } catch (OutOfMemoryError e) {
                onLowMemory();
                return false;
            }
            if (item.bitmap == null) {
                return false;
            }
        }
        return updateImageView(item);
    }

    private boolean updateImageViewFromBitmapCache(DecodeItem item) {
        // The id is non-null here because decodeImage(DecodeItem) checks it first.
        item.bitmap = sBitmapCache.getBitmap(item.id.hashCode(), 0, true);
        if (item.bitmap == null) {
            return false;
        }
        return updateImageView(item);
    }

    private boolean updateImageView(DecodeItem item) {
        // A view with zero width or height, for example one not yet laid out, gets the bitmap too;
        // the view scales it once it has a size.
        if (item.bitmap == null) {
            return false;
        }
        if (item.rounded) {
            item.bitmap = getRoundedCornerBitmap(item.bitmap);
            if (item.bitmap == null) {
                return false;
            }
        }
        item.view.setImageBitmap(item.bitmap);
        fireOnDecoded(item);
        synchronized (mItems) {
            mItems.remove(item.view);
            mItemQueue.remove(item.view);
        }
        return true;
    }

    // Crops the bitmap for a particular ImageView to show the focal part of the image.
    private Bitmap cropToFocus(ImageView imageView, Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // A view with no size falls back to the bitmap's size. That matches the check below, so
        // the bitmap is returned unchanged.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = bitmap.getWidth();
            viewHeight = bitmap.getHeight();
        }
        Bitmap newBitmap = bitmap;
        // If either of the view's dimensions matches the bitmap, skip cropping.
        if (viewWidth == bitmap.getWidth() || viewHeight == bitmap.getHeight()) {
            return newBitmap;
        }
        int srcX = 0, srcY = 0;
        int w = bitmapWidth, h = bitmapHeight;
        // Compares aspect ratios by cross-multiplying in integers. If the view is relatively
        // narrower than the bitmap, the width is cropped; otherwise the height is cropped.
        if (viewWidth * bitmapHeight < viewHeight * bitmapWidth) {
            w = viewWidth * bitmapHeight / viewHeight;
            int centerX = bitmapWidth / 2;
            srcX = Math.max(0, Math.min(centerX - w / 2, bitmapWidth - w));
        } else {
            h = viewHeight * bitmapWidth / viewWidth;
            int centerY = bitmapHeight / 2;
            srcY = Math.max(0, Math.min(centerY - h / 2, bitmapHeight - h));
        }
        // The result is exactly the view's size.
        newBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setDither(sOptions.inDither);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(0, 0, viewWidth, viewHeight), paint);
        return newBitmap;
    }

    /**
     * Returns a copy with corners rounded to a 12 px radius. On OutOfMemoryError it flushes the
     * caches, waits 100 ms and retries, up to 3 attempts in all. It returns null after that or on
     * any other exception.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int numRetries = 0;
        while (numRetries < 3) {
            Bitmap output = null;
            try {
                // ARGB_8888 is required so the cut-off corners can be transparent.
                output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final int frameColor = 0xff424242;

                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final RectF rectF = new RectF(rect);

                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(frameColor);

                canvas.drawRoundRect(rectF, 12, 12, paint);
                // SRC_IN keeps bitmap pixels only where the rounded rect was drawn; the frame
                // colour serves only as the mask.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
            } catch (Exception e) {
                Log.e(TAG, "Decode of image failed: " + e.getMessage());
                return null;
            } catch (OutOfMemoryError e) {
                onLowMemory();
                numRetries++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                continue;
            }
            return output;
        }
        return null;
    }

    private void fireOnDecoded(DecodeItem item) {
        if (item != null && item.listener != null) {
            item.listener.onDecoded(item.view);
        }
    }

    private void fireOnDecodeAborted(DecodeItem item) {
        if (item != null && item.listener != null) {
            item.listener.onDecodeAborted(item.view);
        }
    }
}
