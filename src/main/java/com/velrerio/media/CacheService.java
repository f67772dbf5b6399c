/*
 * Queries MediaStore's external images for id, date taken and orientation, and copies each row
 * into parallel arrays of an ImageList. The cursor is closed whatever happens, and the thumbnail
 * ids are the image ids themselves.
 */
package com.velrerio.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;

import com.velrerio.data.ImageList;

/**
 * Index of the phone's photos.
 */
public final class CacheService {
    /**
     * Image content address ending in a slash, so an id can be appended to form one image's
     * address.
     */
    public static final String BASE_CONTENT_STRING_IMAGES = Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";

    /**
     * The column order fixes the cursor indices 0, 1 and 2 that getImageList reads.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
            Images.ImageColumns._ID, Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.ORIENTATION
    };

    /**
     * Ids (also used as thumbnail cache ids), dates taken and orientations of the MediaStore
     * images. The arrays stay null when there are none.
     */
    public static ImageList getImageList(Context context) {
        ImageList list = new ImageList();
        Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null,
                null, null);
        if (cursor == null) {
            // A null cursor gives an empty list whose arrays stay null.
            return list;
        }
        try {
            int count = cursor.getCount();
            if (count > 0) {
                list.ids = new long[count];
                list.thumbids = new long[count];
                list.timestamp = new long[count];
                list.orientation = new int[count];
                // Stops early if the cursor yields fewer rows than getCount reported; the
                // remaining array entries then stay zero.
                for (int i = 0; i < count && cursor.moveToNext(); i++) {
                    list.ids[i] = cursor.getLong(0);
                    list.thumbids[i] = list.ids[i];
                    list.timestamp[i] = cursor.getLong(1);
                    list.orientation[i] = cursor.getInt(2);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
