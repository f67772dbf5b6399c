/*
 * Checks the public-stream list reached from the For Now thumbnail on the home screen. Another
 * account owns two streams made by newStream and one created at fixed far coordinates, and the far
 * one must not be listed. Following a stream through its row menu is confirmed twice, by a toast
 * and by the service's home data, and tapping the row opens the stream screen for that stream.
 */
package com.velrerio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.velrerio.activity.PublicEventListActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.network.Schema;
import com.velrerio.stream.StreamHost;

import org.junit.Test;

/** The public streams near the user (from For Now on My Streams): follow one, open one. */
public class PublicListTest extends StreamHost {
    @Test
    public void listsOnlyNearbyStreamsAndFollowsAndOpensOne() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        // This stream's photo gives the home screen a For Now thumbnail to tap, found by its id.
        long photo = upload(bob, newStream(bob, "Fair " + System.nanoTime(), true));
        String near = "Meetup " + System.nanoTime();
        long nearStream = newStream(bob, near, true);
        String far = "Faraway " + System.nanoTime();
        api(bob, "CreateEvent", "name=" + enc(far) + "&visibility=1&latitude=51.5&longitude=-0.12", null);
        locate();
        logIn(email, "secret1");
        launch();
        Activity home = next();
        forNow(home, photo).performClick();
        Activity list = next();
        assertEquals(PublicEventListActivity.class, list.getClass());

        int at = row(list, near);
        assertEquals(-1, indexOf(list, far));
        // pickFromRowMenu returns the title of the item it chose, which must be the follow entry.
        assertEquals(list.getString(R.string.menuitems_follow), pickFromRowMenu(list, at));
        toast(list.getString(R.string.stream_followed_toast1) + " '" + near + "'");
        // The follow must reach the server: the user's GetHome reply has to contain the stream's
        // name element.
        assertTrue(api(me, "GetHome", "userid=" + me, null).contains("<name>" + near + "</name>"));

        shadowOf(mApp).clearNextStartedActivities();
        // Earlier starts were cleared, so next() yields the screen that this row tap opens.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(at);
        Activity gallery = next();
        assertEquals(StreamActivity.class, gallery.getClass());
        assertEquals(nearStream, ((Schema.Event) gallery.getIntent().getSerializableExtra("currentEvent")).eventid);
    }
}
