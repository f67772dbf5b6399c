/*
 * Drives the delete and flag confirmations from two places, the fullscreen gallery menu and the
 * deep-linked photo viewer. Each result is checked on screen and through the server API as each
 * user sees it. Each test makes its own stream under a fresh nanoTime name. It uploads one photo
 * by the owner, which gets flagged, and one by the device user, which gets deleted. A delete is
 * checked in the owner's fetch, and a flag in the device user's myflag field.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.velrerio.app.liveshare.R;

import org.junit.Test;

/** Flag another person's photo and delete one's own: flagged ones hide for the flagger, deleted ones for everyone. */
public class FlagDeleteTest extends Photos {
    /** The stream's photos as the given person's app fetches them. */
    private static String streamOf(long user, long event) {
        // Goes through the API as the given user, so the same stream can be compared from the
        // owner's side and the device user's side.
        return api(user, "GetActivityStream", "eventids=" + event, null);
    }

    @Test
    public void deleteOwnAndFlagAnothersInTheGallery() {
        String name = "Flag " + System.nanoTime();
        long event = sharedStream(name, 2);
        long theirs = upload(mOwner, event);
        long mine = upload(mMe, event);
        Activity gallery = openStream(name);
        // Both uploads must be in the grid before fullscreenMenu looks for a slot by media id.
        waitForSlots(gallery, 2);

        // Menu entry 2 is tapped for both photos; the toasts show that the result, delete or flag,
        // follows from whose photo is open.
        fullscreenMenu(gallery, mine);
        tapMenu(gallery, 2);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Photo deleted.");
        waitForSlots(gallery, 1);
        assertFalse(streamOf(mOwner, event).contains("<mediaid>" + mine + "</mediaid>"));

        fullscreenMenu(gallery, theirs);
        tapMenu(gallery, 2);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Photo flagged.");
        // The flag hides the owner's photo from the flagger's grid, so no slots remain, while the
        // owner's own fetch below still lists it.
        waitForSlots(gallery, 0);
        assertTrue(streamOf(mOwner, event).contains("<mediaid>" + theirs + "</mediaid>"));
        assertEquals("1", field(streamOf(mMe, event), "myflag"));
    }

    @Test
    public void deleteOwnAndFlagAnothersInThePhotoViewer() {
        long event = sharedStream("Viewer flag " + System.nanoTime(), 2);
        long theirs = upload(mOwner, event);
        long mine = upload(mMe, event);
        logIn(mEmail, "secret1");
        Activity own = openLink("liveshare://stream/" + event + "/" + mine);
        // The viewer hides the flag button on one's own photo, and hides delete on another
        // person's.
        assertEquals(View.GONE, own.findViewById(R.id.photoviewer_flagbutton).getVisibility());
        click(own, R.id.photoviewer_deletebutton);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast(own.getString(R.string.photoviewer_photodeleted));
        // The viewer closes itself once the action succeeds.
        assertTrue(own.isFinishing());
        assertFalse(streamOf(mOwner, event).contains("<mediaid>" + mine + "</mediaid>"));


        Activity other = openLink("liveshare://stream/" + event + "/" + theirs);
        assertEquals(View.GONE, other.findViewById(R.id.photoviewer_deletebutton).getVisibility());
        click(other, R.id.photoviewer_flagbutton);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast(other.getString(R.string.photoviewer_photoflagged));
        assertTrue(other.isFinishing());
        assertEquals("1", field(streamOf(mMe, event), "myflag"));
        // myflag is per viewer: it is set for the flagger and stays 0 for the owner.
        assertEquals("0", field(streamOf(mOwner, event), "myflag"));
    }
}
