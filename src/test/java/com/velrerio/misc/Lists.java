/*
 * Helpers shared by the list-screen tests of this package: a fresh start on My Streams, finding a
 * stream's row by name, and creating streams for another account through the web service. Rows are
 * matched by the event name in each item's properties. Started activities are drained from
 * Robolectric's queue, so a test reads only the starts it causes.
 */
package com.velrerio.misc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.velrerio.AppHost;
import com.velrerio.media.MediaItem;
import com.velrerio.network.Schema;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Streams of the list screens, as the user sees them. */
final class Lists {
    /** Logs in with this e-mail (password secret1) and starts the app again: My Streams. */
    static Activity myStreams(AppHost host, String email) {
        host.logIn(email, "secret1");
        // Drained before launch so next() returns the screen the launch opens, and drained again
        // after it because Splash asks again on resume.
        forgetStarts();
        host.launch();
        Activity home = host.next();
        forgetStarts();
        return home;
    }

    /** Drops the screens asked for that the test doesn't follow (Splash asks again on resume). */
    static void forgetStarts() {
        // The loop body is empty: each call removes one queued start until none is left.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The row of the stream with this name, or -1. */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items with no Event property give null and are skipped.
            Schema.Event e = (Schema.Event) ((MediaItem) list.getItemAtPosition(i)).mProperties.get(Schema.Event.class);
            if (e != null && name.equals(e.name)) {
                return i;
            }
        }
        return -1;
    }

    static int waitForRow(final ListView list, final String name) {
        AppHost.waitFor(name + " in the list", new Callable<Boolean>() {
            public Boolean call() {
                return row(list, name) >= 0;
            }
        });
        // Looked up once more after the wait, because the Callable cannot hand the index back out.
        return row(list, name);
    }

    /** A stream of another person, with the given person in it if any; returns its id. */
    static long stream(long owner, String name, int visibility, long member) {
        return stream(owner, name, visibility, member, 0, 0);
    }

    /** The same, at a place. */
    static long stream(long owner, String name, int visibility, long member, double lat, double lon) {
        // The new id is read from the eventid field of CreateEvent's reply.
        long event = Long.parseLong(AppHost.field(AppHost.api(owner, "CreateEvent", "name=" + AppHost.enc(name)
                + "&visibility=" + visibility + "&latitude=" + lat + "&longitude=" + lon, null), "eventid"));
        // A member of 0 means the stream is shared with no one.
        if (member != 0) {
            AppHost.api(owner, "ShareEvent", "eventid=" + event + "&targetuserids=" + member, null);
        }
        return event;
    }
}
