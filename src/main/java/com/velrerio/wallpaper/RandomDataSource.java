/*
 * Supplies slideshow bitmaps by picking a random image from the cached image list, loading it with
 * 960 and 960 as size arguments and rotating it by its stored orientation. The slideshow counter
 * is ignored, and null is returned when the list has no ids or loading fails.
 */
package com.velrerio.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrerio.data.ImageList;
import com.velrerio.media.CacheService;
import com.velrerio.media.UriTexture;
import com.velrerio.utils.Util;

import java.io.IOException;
import java.net.URISyntaxException;

public class RandomDataSource implements Slideshow.DataSource {
    @Override
    public Bitmap getBitmapForIndex(Context context, int currentSlideshowCounter) {
        Bitmap retVal = null;
        ImageList list = CacheService.getImageList(context);
        if (list.ids == null) {
            return null;
        }
        // Math.random is in [0, 1), so the index runs from 0 to length - 1; with 5 ids and 0.99 it
        // is floor(4.95) = 4.
        int newIndex = (int) Math.floor(Math.random() * list.ids.length);
        // thumbids, ids and orientation are all read at the same index.
        long id = list.thumbids[newIndex];
        String contentUri = CacheService.BASE_CONTENT_STRING_IMAGES + list.ids[newIndex];
        try {
            retVal = UriTexture.createFromUri(context, contentUri, 960, 960, id, null);
            if (retVal != null) {
                retVal = Util.rotate(retVal, list.orientation[newIndex]);
            }
        } catch (OutOfMemoryError e) {
            // Loading failures leave the result null.
        } catch (IOException e) {
        } catch (URISyntaxException e) {
        }
        return retVal;
    }
}
