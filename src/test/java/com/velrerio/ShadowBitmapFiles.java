/*
 * Replaces BitmapFactory.decodeFile so that a missing file decodes to null, as on a device.
 */
package com.velrerio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

/**
 * The host's decoding of image files: Robolectric's legacy BitmapFactory gives a blank bitmap for
 * any path, where Android gives null for a file that does not exist.
 */
@Implements(BitmapFactory.class)
public class ShadowBitmapFiles extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        // Only an existing path reaches Robolectric's decoder, which still returns its blank
        // bitmap; a missing path returns null before it.
        return new File(pathName).exists() ? ShadowBitmapFactory.decodeFile(pathName, options) : null;
    }
}
