/*
 * Tests adding a photo through the camera button of a stream's gallery. chooseSource taps the
 * button, picks an item in the chooser dialog and returns the intent started for a result. The
 * tests answer that intent with a camera file, a MediaStore URI, or a URI with no image behind it.
 * They then check the gallery's slots, the server's feed or the error toast. A moderated stream
 * must show no chooser on the tap.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.velrerio.app.liveshare.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Add a photo from the gallery's camera button: taken with the camera or picked from the phone's gallery. */
public class AddPhotoTest extends Photos {
    /** Taps the camera button and picks a source in the chooser; returns the intent the app started. */
    private static Intent chooseSource(Activity gallery, int which) {
        // The button is hit by position in the render view, 50 pixels in from the right and 47
        // down, not by view id.
        tap(gallery, renderView(gallery).getWidth() - 50, 47);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(which);
        // Item 0 starts the camera and item 1 the gallery pick, as the action checks in the tests
        // show.
        return shadowOf(gallery).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cameraAndGalleryPhotosAreUploadedToTheStream() throws Exception {
        String name = "Add " + System.nanoTime();
        long event = sharedStream(name, 2);
        Activity gallery = openStream(name);

        Intent camera = chooseSource(gallery, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is asked to write to the EXTRA_OUTPUT file. The test writes the JPEG there
        // itself and returns RESULT_OK with no data, so the app must read the photo from that
        // file.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(shot);
        out.write(jpeg());
        out.close();
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        waitForSlots(gallery, 1);

        Intent pick = chooseSource(gallery, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto(jpeg())));
        waitForSlots(gallery, 2);
        String stream = api(mOwner, "GetActivityStream", "eventids=" + event, null);
        // Both uploads are by the signed-in user, so counting that user's id tags in the feed
        // gives 2.
        assertEquals(2, stream.split("<userid>" + mMe + "</userid>").length - 1);
    }

    @Test
    public void unreadableImageShowsTheUploadError() {
        String name = "Bad " + System.nanoTime();
        sharedStream(name, 2);
        Activity gallery = openStream(name);
        Intent pick = chooseSource(gallery, 1);
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        assertEquals(gallery.getString(R.string.partywall_photoupload_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moderatedStreamHidesTheCameraButton() {
        String name = "Moderated " + System.nanoTime();
        // Sets by hand the fields that sharedStream sets, since this stream must be created with
        // moderation on.
        mEmail = newEmail();
        mMe = remoteUser("Dee", "Vice", mEmail, "secret1");
        mOwner = remoteUser("Mo", "Derator", newEmail(), "secret1");
        long event = Long.parseLong(field(api(mOwner, "CreateEvent", "name=" + enc(name) + "&visibility=2&moderationtype=2", null), "eventid"));
        api(mOwner, "ShareEvent", "eventid=" + event + "&targetuserids=" + mMe, null);
        Activity gallery = openStream(name);
        // Clears the dialogs recorded earlier, so the null check sees only what the tap opened.
        ShadowAlertDialog.reset();
        tap(gallery, renderView(gallery).getWidth() - 50, 47);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
