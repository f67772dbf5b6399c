/*
 * Checks the gallery's live grid, fullscreen, slot stepping, zoom and back handling by sending
 * taps and key events and reading state back from its GridLayer. The second test needs no screen.
 * It checks that a stream with recent users can be serialized, and how photo size suffixes are
 * chosen from the sizes the server lists.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.view.KeyEvent;

import com.velrerio.activity.StreamActivity;
import com.velrerio.media.GridLayer;
import com.velrerio.network.Schema;
import com.velrerio.network.Schema.RequestedResolution;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/** Stream gallery: live photos, fullscreen, the next photo, BACK, zoom, the back button; its stream and photo URLs. */
public class GalleryTest extends Photos {
    @Test
    public void photosAppearLiveAndOpenFullscreen() {
        String name = "Gallery " + System.nanoTime();
        long event = sharedStream(name, 2);
        long first = upload(mOwner, event);
        // Two photos go up first, so the grid has a second slot for DPAD_RIGHT to move to.
        upload(mOwner, event);
        Activity gallery = openStream(name);
        assertEquals(StreamActivity.class, gallery.getClass());
        waitForSlots(gallery, 2);

        upload(mOwner, event);
        waitForSlots(gallery, 3);
        // A delete made by the owner through the API must shrink the grid with no action in the
        // app, from three slots back to two.
        api(mOwner, "SetMediaDeleted", "mediaid=" + first + "&deleted=true", null);
        waitForSlots(gallery, 2);

        GridLayer grid = grid(gallery);
        PointF slot = new PointF();
        grid.getSlotPosition(0, slot);
        // The offset puts the tap inside the slot rather than on its corner.
        tap(gallery, slot.x + 48, slot.y + 36);
        assertEquals(GridLayer.STATE_FULL_SCREEN, grid.getState());
        // Slot 0 now holds the second upload, since the first was deleted.
        assertEquals(0, grid.getCurrentSelectedSlot());
        gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, grid.getCurrentSelectedSlot());

        float w = renderView(gallery).getWidth(), h = renderView(gallery).getHeight();
        // Two taps near the bottom edge of the render view: the first sets the zoom to 1.5, the
        // second returns it to 1.0.
        tap(gallery, w - 33, h - 66);
        assertEquals(1.5f, grid.getZoomValue(), 0.01f);
        tap(gallery, w - 100, h - 66);
        assertEquals(1.0f, grid.getZoomValue(), 0.01f);

        gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());
        // Back in grid view, a tap at the top-left corner must finish the activity.
        tap(gallery, 20, 20);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aStreamWithRecentPeopleTravelsAndPhotosTakeASizeTheServerHas() throws Exception {
        // The gallery gets its stream as a serialized extra.
        Schema.Event event = new Schema.Event();
        event.recentusers = new Schema.EventRecentUser();
        event.recentusers.user = new Schema.User[] { new Schema.User() };
        // writeObject throws if any object reachable from the event, including the nested user
        // array, is not serializable, so getting past this line is the check.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(event);

        Schema.Content content = new Schema.Content();
        content.size = new String[] { "480", "960" };
        // With the server offering 480 and 960, the thumbnail request gets "_480.jpg" and the
        // fullscreen request gets "_960.jpg".
        assertArrayEquals(new String[] { "_480.jpg", "_960.jpg" }, content.getSuffix(new RequestedResolution[] {
                RequestedResolution.LOW_DENSITY_THUMB, RequestedResolution.FULLSCREEN }));
    }
}
