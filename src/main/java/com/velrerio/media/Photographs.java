/*
 * Sets the wallpaper from the image URI in the intent. It opens the image on a background thread,
 * streams it to WallpaperManager, and reports RESULT_OK or RESULT_CANCELED. The result and the
 * finish are posted back through mHandler, so they run on the thread that created the activity.
 * Without intent data it finishes at once and sets no result.
 */
package com.velrerio.media;

import android.app.Activity;
import android.app.WallpaperManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sets the image given in the intent data as the wallpaper, then finishes.
 */
public class Photographs extends Activity {
    private static final String TAG = "Photographs";
    /**
     * Created with the activity, so it posts to that thread's looper; the worker thread uses it to
     * call setResult and finish there.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                boolean set = false;
                try {
                    final InputStream in = CropImage.openImage(Photographs.this, uri);
                    try {
                        WallpaperManager.getInstance(Photographs.this).setStream(in);
                        set = true;
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Cannot set wallpaper from " + uri, e);
                }
                final int result = set ? RESULT_OK : RESULT_CANCELED;
                mHandler.post(new Runnable() {
                    public void run() {
                        setResult(result);
                        finish();
                    }
                });
            }
        }).start();
    }
}
