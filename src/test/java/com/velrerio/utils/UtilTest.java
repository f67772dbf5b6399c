/*
 * Tests Util.computeSampleSize with a BitmapFactory.Options that has only its bounds set, and
 * ViewUtils.buildAlertDialogOK with title 0. sampleSize holds the setup, and each assertion pins
 * one edge of the calculation with exact numbers. The tests run under HostRunner with a plain
 * Application, so none of the app's own startup runs.
 */
package com.velrerio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.BitmapFactory;

import com.velrerio.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * computeSampleSize at its edges: limits of 0 or -1, unknown bounds and exact fits; and the OK
 * dialog without a title.
 */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class UtilTest {
    private static int sampleSize(int w, int h, int minSide, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are set, as a bounds-only decode would leave them.
        options.outWidth = w;
        options.outHeight = h;
        return Util.computeSampleSize(options, minSide, maxPixels);
    }

    @Test
    public void noLimitOrUnknownBoundsGiveOne() {
        assertEquals(1, sampleSize(4000, 3000, 0, 0));
        assertEquals(1, sampleSize(4000, 3000, -1, -1));
        // BitmapFactory sets outWidth to -1 when it cannot decode the bounds.
        assertEquals(1, sampleSize(-1, -1, 1024, 1048576));
        assertEquals(1, sampleSize(0, 3000, 256, 65536));
        assertEquals(1, sampleSize(4000, 0, 0, 1048576));
    }

    @Test
    public void exactFitsAreNotSampledFurther() {
        assertEquals(1, sampleSize(1024, 1024, 0, 1048576));
        // 1025x1024 is 1,049,600 pixels, just over 1,048,576, so one extra column is enough to
        // double the sample size.
        assertEquals(2, sampleSize(1025, 1024, 0, 1048576));
        // Sampling by 2 gives 1024x1024, which is exactly 1,048,576 pixels and exactly the side
        // limit of 1024.
        assertEquals(2, sampleSize(2048, 2048, 1024, 1048576));
        // At 4 the image is 1024x768, or 786,432 pixels. At 2 it would be 2048x1536, or 3,145,728
        // pixels, over the limit.
        assertEquals(4, sampleSize(4096, 3072, 1024, 1048576));
        // With maxPixels 0 only the side limit applies. 1024 divided by 512 is exactly 2.
        assertEquals(2, sampleSize(2048, 1024, 512, 0));
        // 1024 divided by 513 is under 2, so a limit one pixel higher drops the result to 1.
        assertEquals(1, sampleSize(2048, 1024, 513, 0));
    }

    @Test
    public void okDialogWithNoTitleShowsItsMessage() {
        // The dialog needs a real activity. setup takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Title 0 names no string resource, and the message must still show.
        ViewUtils.buildAlertDialogOK(activity, 0, "No picture there.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No picture there.", shadowOf(dialog).getMessage().toString());
    }
}
