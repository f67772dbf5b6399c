/*
 * Each test logs in a fresh user, drains the queue of started screens, then starts SplashActivity
 * with an ACTION_VIEW intent for the link and expects My Streams first. A stream link goes on to
 * that stream's gallery. A photo link also opens the viewer, whose image must load at the host's
 * 16 by 12 size. An unknown id or a link without a host only starts My Streams again.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.velrerio.activity.PhotoViewerActivity;
import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.activity.SplashActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.network.Schema;

import org.junit.Test;

/** liveshare://stream/<id>[/<mediaid>] links opened on a logged-in phone. */
public class DeepLinkTest extends StreamHost {
    /**
     * Id of the user logged in by the latest open call.
     */
    private long mMe;

    /** Logs in, then opens the link as the browser would; returns My Streams, which handles it. */
    private Activity open(String link) {
        String email = newEmail();
        mMe = remoteUser("Ann", "Lee", email, "secret1");
        logIn(email, "secret1");
        // Draining here means the queue afterwards holds only starts caused by the link.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // Screens asked for before the link.
        }
        // setClass targets SplashActivity directly, so the link is delivered without resolving it
        // against any intent filter.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(mApp, SplashActivity.class));
        Activity home = next();
        assertEquals(PrivateEventListActivity.class, home.getClass());
        return home;
    }

    @Test
    public void streamLinkOpensItsGallery() {
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        long stream = newStream(bob, "Parade " + System.nanoTime(), true);
        open("liveshare://stream/" + stream);
        StreamActivity gallery = next(StreamActivity.class);
        // The gallery's "currentEvent" extra is a Schema.Event whose eventid must be the linked
        // stream.
        assertEquals(stream, ((Schema.Event) gallery.getIntent().getSerializableExtra("currentEvent")).eventid);
    }

    @Test
    public void photoLinkOpensThePhotoOverItsStream() {
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        long stream = newStream(bob, "Parade " + System.nanoTime(), true);
        long photo = upload(bob, stream);
        open("liveshare://stream/" + stream + "/" + photo);
        next(StreamActivity.class);
        // The viewer is expected to start after the gallery, so it opens on top of its stream.
        PhotoViewerActivity viewer = next(PhotoViewerActivity.class);
        assertEquals(photo, ((Schema.ActivityItem) viewer.getIntent().getSerializableExtra("item")).mediaid);
        // The served photo, as the image host has it (StreamHost's photos are 16 by 12).
        final ImageView image = (ImageView) viewer.findViewById(R.id.photoviewer_imagecontainer);
        waitFor("the photo", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 12);
    }

    @Test
    public void unknownStreamLinkStaysOnMyStreams() {
        // An id the test takes to belong to no stream.
        staysOnMyStreams("liveshare://stream/987654321");
    }

    @Test
    public void linkWithoutHostStaysOnMyStreams() {
        // Without "//" the URI is opaque, so Uri.parse yields no host and no path to read the
        // stream id from.
        staysOnMyStreams("liveshare:stream/987654321");
    }

    private void staysOnMyStreams(String link) {
        open(link);
        // Idling runs the main thread's posted work, so every start caused by the link is queued
        // before the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // The rest of what Splash asked for, the link's own My Streams among them, starts too.
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null;) {
            // Any gallery or viewer start fails here, since every remaining start must be My
            // Streams.
            assertEquals(PrivateEventListActivity.class.getName(), i.getComponent().getClassName());
            start(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
