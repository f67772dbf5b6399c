/*
 * Declares the callback the wallpaper slideshow uses to get the bitmap for its current counter
 * value.
 */
package com.velrerio.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;

public final class Slideshow {
    /**
     * Gives the wallpaper slideshow its next picture.
     */
    public interface DataSource {
        Bitmap getBitmapForIndex(Context context, int currentSlideshowCounter);
    }
}
