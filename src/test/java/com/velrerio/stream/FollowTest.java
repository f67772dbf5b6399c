/*
 * Both tests pick from a row's long-press menu, check the menu label and the toast, and then check
 * the server's GetHome response. The first test relaunches My Streams and looks for a kept
 * stream's row before asserting the unfollowed stream is gone. The second test follows another
 * user's public stream through search, then searches again to unfollow it.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velrerio.app.liveshare.R;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Unfollow from the long-press menu of My Streams; follow and unfollow from search results. */
public class FollowTest extends StreamHost {
    @Test
    public void unfollowedStreamLeavesMyStreamsForGood() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        final String gone = "Old club " + System.nanoTime();
        String kept = "Family " + System.nanoTime();
        newStream(me, gone, false);
        newStream(me, kept, false);
        logIn(email, "secret1");
        launch();
        final Activity home = next();
        // The label returned for the user's own stream row must be the unfollow item.
        assertEquals(home.getString(R.string.menuitems_unfollow), pickFromRowMenu(home, row(home, gone)));
        toast(home.getString(R.string.stream_unfollowed_toast1) + " '" + gone + "'");
        assertEquals(-1, indexOf(home, gone));
        assertFalse(api(me, "GetHome", "userid=" + me, null).contains(gone));
        launch();
        Activity again = next();
        // Finding the kept stream's row first shows the relaunched list has loaded, so the missing
        // row is not just an empty list.
        row(again, kept);
        assertEquals(-1, indexOf(again, gone));
    }

    @Test
    public void followAndUnfollowFromSearchResults() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        String name = "Jazz night " + System.nanoTime();
        newStream(bob, name, true);
        logIn(email, "secret1");
        launch();
        Activity home = next();
        Activity search = search(home, name);
        assertEquals(search.getString(R.string.menuitems_follow), pickFromRowMenu(search, row(search, name)));
        toast(search.getString(R.string.stream_followed_toast1) + " '" + name + "'");
        assertTrue(api(me, "GetHome", "userid=" + me, null).contains(name));
        // Searching again gives fresh results whose row menu now offers unfollow instead of
        // follow.
        search = search(home, name);
        assertEquals(search.getString(R.string.menuitems_unfollow), pickFromRowMenu(search, row(search, name)));
        toast(search.getString(R.string.stream_unfollowed_toast1) + " '" + name + "'");
        assertFalse(api(me, "GetHome", "userid=" + me, null).contains(name));
    }
}
