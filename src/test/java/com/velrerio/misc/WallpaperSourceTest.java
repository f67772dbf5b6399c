/*
 * Tests RandomDataSource, which the wallpaper asks for a bitmap by index. One test stores a JPEG
 * in MediaStore with an orientation of 90 and expects the bitmap turned to match. The other
 * expects null when MediaStore holds no images.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.velrerio.AppHost;
import com.velrerio.photo.Photos;
import com.velrerio.wallpaper.RandomDataSource;

import org.junit.Test;

import java.io.OutputStream;

/** The wallpaper's photo source, as the wallpaper's slideshow asks it for its next picture. */
public class WallpaperSourceTest extends AppHost {
    @Test
    public void givesAPhotoOfThePhoneRotatedAsStored() throws Exception {
        ContentValues values = new ContentValues();
        // The orientation column is set on insert, before the bytes are written to the new entry.
        values.put(MediaStore.Images.Media.ORIENTATION, 90);
        Uri uri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = mApp.getContentResolver().openOutputStream(uri);
        out.write(Photos.jpeg());
        out.close();
        // The camera's 64 x 48 picture, stored turned by 90 degrees.
        Bitmap photo = new RandomDataSource().getBitmapForIndex(mApp, 0);
        assertEquals(48, photo.getWidth());
        assertEquals(64, photo.getHeight());
    }

    @Test
    public void noPhotosGiveNull() {
        // Index 0 with an empty store gives null rather than an exception.
        assertNull(new RandomDataSource().getBitmapForIndex(mApp, 0));
    }
}
