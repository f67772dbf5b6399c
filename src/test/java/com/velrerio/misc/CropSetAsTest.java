/*
 * Starts the crop and set-as activities directly, with the intents the gallery's menu would build
 * for a phone photo. Crop saves a new image and returns it in the result intent. That copy is then
 * handed to the set-as screen, which must make it the system wallpaper.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.velrerio.AppHost;
import com.velrerio.app.liveshare.R;
import com.velrerio.media.CropImage;
import com.velrerio.media.Photographs;
import com.velrerio.photo.Photos;

import org.junit.Test;

/** Crop and set-as, started with the intents the gallery's menu builds for a photo of the phone. */
public class CropSetAsTest extends AppHost {
    @Test
    public void cropSavesACopyThatBecomesTheWallpaper() throws Exception {
        Uri photo = galleryPhoto(Photos.jpeg());
        final Activity crop = start(new Intent("com.android.camera.action.CROP").setClass(mApp, CropImage.class).setData(photo));
        waitFor("the photo to crop", () -> ((ImageView) crop.findViewById(R.id.image)).getDrawable() != null);
        click(crop, R.id.save);
        waitFor("the saved copy", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri copy = shadowOf(crop).getResultIntent().getData();
        // The crop writes a new item instead of overwriting the source photo.
        assertNotEquals(photo, copy);
        // The central four fifths of the camera's 64 x 48 picture.
        Bitmap saved = BitmapFactory.decodeStream(mApp.getContentResolver().openInputStream(copy));
        // 64 × 4/5 = 51.2 and 48 × 4/5 = 38.4, which end up as 51 and 38 pixels.
        assertEquals(51, saved.getWidth());
        assertEquals(38, saved.getHeight());

        final Activity setAs = start(new Intent(Intent.ACTION_ATTACH_DATA).setClass(mApp, Photographs.class).setData(copy));
        waitFor("the wallpaper", setAs::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setAs).getResultCode());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // A width of 51 shows the cropped copy became the wallpaper, not the 64-pixel source.
        assertEquals(51, wallpaper.getWidth());
    }
}
