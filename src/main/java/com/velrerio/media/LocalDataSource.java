/*
 * Turns a MediaStore image URI into a MediaItem by querying four columns, and exposes the camera
 * folder's bucket id, computed once when the class loads from the external storage path.
 */
package com.velrerio.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

/**
 * Photos of the phone, read from the MediaStore.
 */
public final class LocalDataSource {
    /**
     * MediaStore bucket id of the camera folder: the lower-cased folder path's hash code.
     */
    public static final long CAMERA_BUCKET_ID = (Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera")
            .toLowerCase().hashCode();

    /**
     * Column order here fixes the indexes 0 to 3 read in createMediaItemFromUri; reordering it
     * means changing those reads too.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
            Images.ImageColumns._ID, Images.ImageColumns.DATA, Images.ImageColumns.MIME_TYPE,
            Images.ImageColumns.ORIENTATION
    };

    /**
     * The item for a MediaStore image URI, with its id, file path, mime type and orientation, or
     * null when the URI gives no row.
     */
    public static MediaItem createMediaItemFromUri(Context context, Uri target, int mediaType) {
        Cursor cursor = context.getContentResolver().query(target, IMAGE_PROJECTION, null, null, null);
        if (cursor == null) {
            return null;
        }
        // Only the first row is used; the cursor is closed on every path past the null check, the
        // empty-result return included.
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MediaItem item = new MediaItem();
            item.mId = cursor.getLong(0);
            item.mFilePath = cursor.getString(1);
            item.mMimeType = cursor.getString(2);
            item.mRotation = cursor.getInt(3);
            item.mContentUri = target.toString();
            return item;
        } finally {
            cursor.close();
        }
    }
}
