/*
 * Lets the user take or pick a photo and turns the activity result into a media URI string for
 * upload. startPictureChooser offers both sources. The camera path writes to a timestamped JPEG
 * whose path is kept in a static field and also saved in SharedPreferences, so handleResult can
 * still find it when the field is null, for example after the process was recreated while the
 * camera ran. handleResult must receive the request codes the start methods used: 3 for picking
 * and 4 for the camera. A camera image is decoded downscaled, rotated by its EXIF orientation,
 * copied into the media store, and its file deleted; the other helpers do the bounded decoding and
 * the orientation lookup.
 */
package com.velrerio.activity.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AsyncImageDecoder;
import com.velrerio.core.shared.Core;
import com.velrerio.utils.Util;
import com.velrerio.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

public class PhotoUtils {
    private static final String TAG = "PhotoUtils";

    /**
     * Path of the latest camera output file. It is only in memory, which is why saveTempFileName
     * also persists it.
     */
    private static String sTempFileName;

    /**
     * Shows a two-item dialog: index 0 starts the camera and any other index starts the gallery
     * picker. context must be an Activity, because both start methods cast it.
     */
    public static void startPictureChooser(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose source");
        final String[] items = new String[] { "Camera",
                "Pick Existing" };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == 0) {
                    PhotoUtils.startTakePictureActivity(context);
                } else {
                    PhotoUtils.startPickPictureActivity(context);
                }
            }
        });
        builder.setCancelable(true);

        // The dialog is built and shown through the main-thread handler, so this method may be
        // called off the UI thread.
        Core.getMainThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                builder.create().show();
            }
        });

    }

    /**
     * Launches the camera with request code 4. A missing or unmounted SD card is only logged, and
     * the launch still goes ahead.
     */
    public static void startTakePictureActivity(Context context) {
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.i(TAG, "SD Card is not mounted.  It is " + state + ".");
        }

        // The current time in milliseconds makes each capture path unique, giving a name of the
        // form ls-<millis>.jpg under an app folder on external storage.
        sTempFileName = Environment.getExternalStorageDirectory() + File.separator + "liveshare" +
                File.separator + "ls-" + System.currentTimeMillis() + ".jpg";

        // Saved before the camera starts, so handleResult can recover the path if the static field
        // has been cleared by then.
        saveTempFileName(context, sTempFileName);

        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                sTempFileName)));
        // The parent directory has to exist before the camera app writes to EXTRA_OUTPUT; if it
        // can't be created, this is only logged.
        File f = new File(sTempFileName).getParentFile();
        if (!f.exists() && !f.mkdirs()) {
            Log.e(TAG, "Path to file could not be created.");
        }

        ((Activity)context).startActivityForResult(takePictureFromCameraIntent, 4);
    }

    /**
     * Stores the path under TEMPFILENAME in a private preferences file named after TAG. commit
     * writes synchronously, so the value is stored before the camera activity is launched.
     */
    private static void saveTempFileName(Context context, String tempFileName) {
        SharedPreferences settings = context.getSharedPreferences(TAG, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TEMPFILENAME, tempFileName);
        // Apply the edits!
        editor.commit();
    }

    private static final String TEMPFILENAME = "tempFileName";

    /**
     * Prefers the in-memory path and falls back to the persisted one. It returns null only when
     * neither has been set, and that case is logged.
     */
    private static String getTempFileName(Context context) {
        String tempFileName = null;
        if (sTempFileName != null) {
            tempFileName = sTempFileName;
        } else {
            // Get any previously saved values
            SharedPreferences settings = context.getSharedPreferences(TAG, 0);
            tempFileName = settings.getString(TEMPFILENAME, null);

            if (tempFileName == null) {
                Log.e(TAG, "The tempFileName was null.");
            }
        }
        return tempFileName;
    }

    /**
     * The picked image comes back to the caller's onActivityResult under request code 3, which
     * handleResult treats as a gallery pick.
     */
    public static void startPickPictureActivity(Context context) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        ((Activity) context).startActivityForResult(photoPickerIntent, 3);
    }

    /**
     * Returns the string to upload. For a pick, this is the picked URI unchanged; for the camera,
     * it is the media store URI of the rotated copy. It returns null on a cancelled capture, on
     * missing pick data, on an unknown request code, or when decoding or inserting fails.
     */
    public static String handleResult(Context context, int requestCode, int resultCode, Intent data) {
        String mediaUploadName = null;
        // A camera result may arrive with no Intent, because the image was written to
        // EXTRA_OUTPUT. So null data is let through only for request code 4.
        if (requestCode != 4 && data == null) {
            // Nothing to handle without result data
        } else {
            switch (requestCode) {
                case 3: {
                    // resultCode is not checked for a pick; having result data is enough.
                    Uri imageUri = data.getData();
                    mediaUploadName = imageUri.toString();
                }
                    break;

                case 4: {

                    if (resultCode != Activity.RESULT_OK) {
                        return null;
                    }

                    // If the returned data resolves to a file path, that path is used. Otherwise
                    // the empty string sends the code to the stored temp path below.
                    String imageUri = (data != null) ? getRealPathFromUri(context, data.getData())
                            : "";

                    File cameraImageFile = null;
                    Bitmap bitmap = null;
                    try {
                        // Create a Bitmap from the file.
                        if (!StringUtils.isNotBlank(imageUri)) {
                            imageUri = getTempFileName(context);
                        }

                        cameraImageFile = new File(imageUri);

                        Uri uri = Uri.parse(cameraImageFile.getAbsolutePath());
                        String[] proj = {
                            MediaStore.Images.Media.DATA
                        };
                        Cursor cursor = ((Activity) context).managedQuery(uri, proj, null, null, null);
                        String result;
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            result = cursor.getString(column_index);
                        } else {
                            result = uri.toString().replace("file://", "");
                        }

                        // result only gates the work and supplies the EXIF source. The pixels are
                        // decoded from cameraImageFile with 1024 as the side limit and 1024 × 1024
                        // = 1,048,576 as the pixel limit.
                        if (!StringUtils.isBlank(result)) {
                            bitmap = getBitmapFromPath(cameraImageFile.getAbsolutePath(), 1024);
                            bitmap = Util.rotate(bitmap, getBitmapOrientation(result));

                            ContentResolver resolver = context.getContentResolver();
                            // insertImage copies the bitmap into the media store and returns the
                            // new entry's content URI as a string, which becomes the upload name.
                            String imagePath = MediaStore.Images.Media.insertImage(resolver, bitmap, null, null);
                            imageUri = Uri.parse(imagePath).toString();

                            mediaUploadName = imageUri;
                        }
                    } catch (OutOfMemoryError e) {
                        // Running out of memory leaves mediaUploadName null and tells the shared
                        // decoder to release memory.
                        AsyncImageDecoder.onLowMemory();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether or not the insert succeeded: the source file is deleted and
                        // the bitmap's pixel memory is recycled.
                        if (cameraImageFile != null) {
                            cameraImageFile.delete();
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    break;
                }
            }
        }

        return mediaUploadName;
    }

    /**
     * Resolves a content URI to a file path through the activity's managed query on the DATA
     * column. It returns null for a null URI or an empty result. A thrown exception also gives
     * null, after showing an error dialog with its message.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        try {
            if (uri == null) {
                return null;
            }

            String[] proj = {
                MediaStore.Images.Media.DATA
            };
            Cursor cursor = ((Activity) context).managedQuery(uri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            ViewUtils.buildAlertDialogOK(context, R.string.alertdialog_error_getting_image, e.getMessage());
        }
        return null;
    }

    /**
     * Uses maxDim as the side-length limit and its square as the pixel limit; for example, 512
     * allows at most 262,144 pixels.
     */
    public static Bitmap getBitmapFromPath(String imagePath, int maxDim) {
        return getBitmapFromPath(imagePath, maxDim, maxDim * maxDim);
    }

    /**
     * Decodes in two passes. The bounds-only pass fills options with the image size without
     * allocating pixels. The sample size computed from that size then shrinks the real decode.
     */
    public static Bitmap getBitmapFromPath(String imagePath, int minSideLength, int maxNumOfPixels) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        int sampleSize = Util.computeSampleSize(options, minSideLength, maxNumOfPixels);

        // Decode bitmap with inSampleSize set
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = AsyncImageDecoder.sOptions.inPreferredConfig;
        decodeOptions.inDither = AsyncImageDecoder.sOptions.inDither;
        decodeOptions.inSampleSize = sampleSize;
        // With no downsampling, the shared AsyncImageDecoder options are used directly. Otherwise
        // a fresh options object copies their config and dither and adds the sample size, so the
        // shared object is never changed.
        return (sampleSize <= 1) ? BitmapFactory.decodeFile(imagePath, AsyncImageDecoder.sOptions)
                : BitmapFactory.decodeFile(imagePath, decodeOptions);
    }

    /**
     * Same two-pass decode from a stream, opened twice because the bounds pass uses up the first
     * one. Returns null when a stream can't be opened or read.
     */
    public static Bitmap getBitmapFromUri(ContentResolver cr, Uri uri, int minSideLength) {
        Bitmap b = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            InputStream in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);

            // Calculate inSampleSize
            int sampleSize = Util.computeSampleSize(options, minSideLength, minSideLength * minSideLength);
            in.close();

            // Decode bitmap with inSampleSize set
            final BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Unlike the path variant, only dither is copied, and a sample size of 1 decodes with
            // default options.
            options2.inDither = AsyncImageDecoder.sOptions.inDither;
            options2.inSampleSize = sampleSize;
            InputStream bmpStream = cr.openInputStream(uri);

            b = (sampleSize <= 1) ? BitmapFactory.decodeStream(bmpStream) : BitmapFactory
                    .decodeStream(bmpStream, null, options2);
            bmpStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Produces JPEG bytes at quality 65 from a file path. The image is decoded within the 1024
     * limits, rotated by its EXIF orientation, and recycled after compression, so the caller gets
     * only the byte array.
     */
    public static byte[] getBitmapByteArray(String imageUri) {
        Bitmap bitmap = getBitmapFromPath(imageUri, 1024);
        bitmap = Util.rotate(bitmap, getBitmapOrientation(imageUri));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, baos);
        byte[] ba_image = baos.toByteArray();
        bitmap.recycle();
        return ba_image;
    }

    /**
     * Maps the EXIF orientation tag to the degrees passed to Util.rotate: 3 gives 180, 6 gives 90
     * and 8 gives 270. A value of 1, a missing tag, any other value, or an unreadable file or bad
     * path all give 0.
     */
    public static int getBitmapOrientation(String uri) {
        int orientation = 0;
        try {
            ExifInterface ei = new ExifInterface(uri);

            String exifOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (StringUtils.isBlank(exifOrientation)) {
                orientation = 0;
            } else if (exifOrientation.equals("1")) {
                orientation = 0;
            } else if (exifOrientation.equals("3")) {
                orientation = 180;
            } else if (exifOrientation.equals("6")) {
                orientation = 90;
            } else if (exifOrientation.equals("8")) {
                orientation = 270;
            } else {
                orientation = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return orientation;
    }
}
