/*
 * Tests the upload queue screen, ImageListActivity, against real uploads. The test adds two photos
 * from a stream's gallery, the second after the user has left the stream so its upload fails. It
 * then opens the queue and waits on row texts: failed and succeeded states, a retry by tap once
 * the user is back, opening the local photo, and delete then restore. Each effect on the server is
 * checked by counting the user's photos in the stream's activity feed.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.activity.ImageListActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.PollManager;
import com.velrerio.photo.Photos;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upload queue: no screen of the app opens it; started as Android would, with an explicit intent. */
public class UploadQueueTest extends Photos {
    private long mEvent;

    /** Picks a photo of the phone from the gallery's camera button; returns its MediaStore URI. */
    private Uri addPhoto(Activity gallery) {
        // The camera button is hit by position near the top right of the render view; chooser item
        // 1 picks from the phone's gallery.
        tap(gallery, renderView(gallery).getWidth() - 50, 47);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Uri photo = galleryPhoto(jpeg());
        // The pick result carries the MediaStore URI, which the queue later opens, as the
        // ACTION_VIEW check shows.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        return photo;
    }

    private int myPhotos() {
        // Counts the user's id tags in the feed: split yields one more piece than there are
        // matches, so 2 photos give 3 pieces and a count of 2.
        return api(mOwner, "GetActivityStream", "eventids=" + mEvent, null).split("<userid>" + mMe + "</userid>").length - 1;
    }

    private void waitForPhotos(final int count) {
        waitFor(count + " photos on the server", () -> myPhotos() == count);
    }

    private static View row(ListView list, int position) {
        // A ListView has children only for visible rows, indexed from the first visible position,
        // so position 3 with row 2 first on screen is child 1. Returns null when the row is not
        // laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void waitForText(final ListView list, final int position, final int id, final String text) {
        // The null check lets the wait continue while the row is not laid out yet.
        waitFor(text + " in row " + position, () -> row(list, position) != null
                && text.equals(((TextView) row(list, position).findViewById(id)).getText().toString()));
    }

    @Test
    public void uploadsShowTheirStateRetryOpenAndDeleteAndRestore() {
        String name = "Queue " + System.nanoTime();
        mEvent = sharedStream(name, 2);
        Activity gallery = openStream(name);
        Uri first = addPhoto(gallery);
        waitForPhotos(1);
        // Out of the stream, the next upload is refused.
        api(mMe, "SetEventAttendance", "eventid=" + mEvent + "&subscribed=false", null);
        addPhoto(gallery);

        ListActivity queue = start(new Intent(mApp, ImageListActivity.class));
        ListView list = queue.getListView();
        // The refused upload is row 0 and the first photo is row 1.
        waitForText(list, 0, R.id.imagewhere, queue.getString(R.string.imageadapter_uploadfailed));
        waitForText(list, 1, R.id.imagewhere, queue.getString(R.string.imageadapter_uploadsuccess));
        // The source column shows the stream's name.
        assertEquals(name, ((TextView) row(list, 0).findViewById(R.id.imagesource)).getText().toString());

        // Back in the stream, a tap on the failed upload sends it again.
        api(mOwner, "ShareEvent", "eventid=" + mEvent + "&targetuserids=" + mMe, null);
        // Re-sharing puts the user back in the stream, so the retried upload succeeds and the
        // server then holds two photos.
        shadowOf(list).performItemClick(0);
        waitForText(list, 0, R.id.imagewhere, queue.getString(R.string.imageadapter_uploadsuccess));
        waitForPhotos(2);

        shadowOf(list).performItemClick(1);
        // Row 1 is the first photo; tapping it must open its MediaStore URI.
        Intent view = shadowOf(queue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(first, view.getData());

        // The list reloads every 3 s and drops a deleted photo; held here as for a user who restores at once.
        PollManager.pauseRunnableByGroup("ImageList");
        row(list, 1).findViewById(R.id.imagedelete).performClick();
        waitForToast(queue.getString(R.string.partyservice_imagedeleted));
        waitForPhotos(1);
        // The row keeps a restore action while the poll is held; a second tap on the same button
        // restores the photo, and the count returns to 2.
        waitForText(list, 1, R.id.imagedeletestatus, queue.getString(R.string.imageadapter_restore));
        row(list, 1).findViewById(R.id.imagedelete).performClick();
        waitForToast(queue.getString(R.string.partyservice_imagerestored));
        waitForPhotos(2);
    }
}
