/*
 * Loads the image named by the intent's data on a worker thread and hands the bitmap to the UI
 * thread through a Handler. The UI thread shows it and fixes a centred crop rectangle of four
 * fifths of each side. Save cuts that rectangle out, inserts it into MediaStore on another worker
 * thread, and finishes with the new image's address as the result. Discard, a failed load or a
 * failed insert finish with RESULT_CANCELED.
 */
package com.velrerio.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velrerio.app.liveshare.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Crops the image given in the intent data to its central four fifths and saves the crop as a new
 * image; the result's data is the saved image.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";
    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted from the worker threads run there.
     */
    private final Handler mHandler = new Handler();
    private ImageView mImageView;
    private Bitmap mBitmap;
    private Rect mCropRect;

    /**
     * Opens an image given by a content, file or web address.
     */
    static InputStream openImage(Context context, Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        // Web addresses are fetched directly with URL; every other scheme goes through the
        // ContentResolver.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        mImageView = (ImageView) findViewById(R.id.image);
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        final Uri uri = getIntent().getData();
        // Without data there is nothing to crop, so the activity closes at once.
        if (uri == null) {
            finish();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    final InputStream in = openImage(CropImage.this, uri);
                    try {
                        // decodeStream returns null for data it cannot decode, and showImage
                        // treats that the same as a read failure.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Cannot read " + uri, e);
                }
                // A final copy is needed so the anonymous Runnable can capture it.
                final Bitmap loaded = bitmap;
                mHandler.post(new Runnable() {
                    public void run() {
                        showImage(loaded);
                    }
                });
            }
        }).start();
    }

    private void showImage(Bitmap bitmap) {
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        // Integer division rounds down. Example: a 1000x600 bitmap gives an 800x480 crop at left
        // 100 and top 60, leaving equal margins on each side.
        final int width = bitmap.getWidth() * 4 / 5;
        final int height = bitmap.getHeight() * 4 / 5;
        final int left = (bitmap.getWidth() - width) / 2;
        final int top = (bitmap.getHeight() - height) / 2;
        mCropRect = new Rect(left, top, left + width, top + height);
    }

    private void onSaveClicked() {
        // Does nothing until a bitmap has been shown.
        if (mBitmap == null) {
            return;
        }
        final Bitmap cropped = Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top, mCropRect.width(),
                mCropRect.height());
        // Indeterminate and not cancelable, so the user waits until the insert has finished.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.saving_image), true, false);
        new Thread(new Runnable() {
            public void run() {
                // Writes the crop as a new MediaStore image titled with the current time in
                // milliseconds; returns its content address, or null on failure.
                final String saved = MediaStore.Images.Media.insertImage(getContentResolver(), cropped,
                        "crop" + System.currentTimeMillis(), null);
                mHandler.post(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (saved == null) {
                            setResult(RESULT_CANCELED);
                        } else {
                            setResult(RESULT_OK, new Intent().setData(Uri.parse(saved)));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
