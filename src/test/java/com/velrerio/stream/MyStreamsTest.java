/*
 * Exercises the My Streams list with remote users, streams and uploads seeded through the API,
 * polling the UI with waitFor. The tests cover a row's preview carrying the uploaded photo, the
 * For Now strip filled after locate() with nearby public photos, ordering and flagging in that
 * strip, and a stream shared after launch appearing in the list with a badge of 2. They also check
 * that tapping a row while offline or after logout shows a toast and starts nothing.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.activity.StreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;
import com.velrerio.views.shared.ItemThumbnail;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** My Streams: the user's streams with previews, For Now, new streams at the next poll, the badge. */
public class MyStreamsTest extends StreamHost {
    @Test
    public void showsStreamsWithPreviewsAndForNowAndOpensOne() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        String name = "Picnic " + System.nanoTime();
        long stream = newStream(me, name, false);
        final long photo = upload(me, stream);
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        // The other user's stream is public, so its photo can appear in For Now once locate() is
        // called.
        final long nearby = upload(bob, newStream(bob, "Fair " + System.nanoTime(), true));
        locate();
        logIn(email, "secret1");
        launch();
        final Activity home = next();
        final ListView list = (ListView) home.findViewById(android.R.id.list);
        final int at = row(home, name);
        waitFor("the stream's preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row's position is used directly as a child index, and its first preview
                // thumbnail must end up holding the uploaded photo.
                ItemThumbnail preview = (ItemThumbnail) list.getChildAt(at).findViewById(R.id.eventpreview1);
                return preview.getPreviewItem() != null && preview.getPreviewItem().mediaid == photo;
            }
        });
        forNow(home, nearby);
        shadowOf(list).performItemClick(at);
        Activity gallery = next();
        assertEquals(StreamActivity.class, gallery.getClass());
        assertEquals(stream, ((Schema.Event) gallery.getIntent().getSerializableExtra("currentEvent")).eventid);
    }

    @Test
    public void forNowPutsTheLastUpdatedPhotoFirstAndLeavesOutOneIFlagged() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        long fair = newStream(bob, "Fair " + System.nanoTime(), true);
        long flagged = upload(bob, fair);
        final long older = upload(bob, fair);
        final long newer = upload(bob, fair);
        // The viewing user flags the photo, and it must then be absent from that user's For Now
        // strip.
        api(me, "SetMediaFlag", "mediaid=" + flagged + "&flag=true", null);
        locate();
        logIn(email, "secret1");
        launch();
        final Activity home = next();
        // The strip is taken as the parent of one thumbnail, so later indexOfChild calls compare
        // positions within that same parent.
        final ViewGroup strip = (ViewGroup) forNow(home, older).getParent();
        // With no ranking set, the photo uploaded last must come before the older one.
        assertTrue(strip.indexOfChild(forNow(home, newer)) < strip.indexOfChild(forNow(home, older)));
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertNotEquals(flagged, ((ItemThumbnail) strip.getChildAt(i)).getActivityItem().mediaid);
        }
        // The uploader ranking the older photo must move it ahead. The order is polled because the
        // strip changes only when it refreshes.
        api(bob, "SetMediaRanking", "mediaid=" + older + "&value=1", null);
        waitFor("the liked photo first", () -> strip.indexOfChild(forNow(home, older)) < strip.indexOfChild(forNow(home, newer)));
    }

    @Test
    public void anotherUsersStreamAppearsAtNextPollAndBadgeCounts() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        logIn(email, "secret1");
        launch();
        final Activity home = next();
        String name = "Shared " + System.nanoTime();
        long stream = newStream(bob, name, false);
        api(bob, "ShareEvent", "eventid=" + stream + "&targetuserids=" + me, null);
        upload(bob, stream);
        // The stream is shared only after the list loaded, so finding its row shows it arrived on
        // a later load.
        row(home, name);
        // Advances the main looper's clock by five seconds, running every callback that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(((TextView) home.findViewById(R.id.badge_count)).getText().toString());
            }
        });
    }

    @Test
    public void offlineOrWithoutSessionAStreamDoesNotOpen() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        String name = "Quiet " + System.nanoTime();
        newStream(me, name, false);
        logIn(email, "secret1");
        launch();
        Activity home = next();
        int at = row(home, name);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi NetworkInfo that is disconnected and unavailable, made the active network, so
        // the list's connectivity check sees no network.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(offline);
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // Screens started before this tap.
        }
        shadowOf(list).performItemClick(at);
        assertEquals(home.getString(R.string.eventlist_nonetwork), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the network restored, logging out makes the second tap fail for lack of a session,
        // which is shown with the refreshing toast.
        SessionManager.onLogout(mApp);
        shadowOf(list).performItemClick(at);
        assertEquals(home.getString(R.string.eventlist_refreshing), ShadowToast.getTextOfLatestToast());
        // The queue was drained before the first tap and not since, so this null covers both taps.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
