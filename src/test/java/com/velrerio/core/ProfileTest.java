/*
 * Drives the app end to end against the web service: a second account creates a stream, uploads a
 * photo into it and invites the logged-in user, and the test then follows that invitation from the
 * notifications list into the inviter's profile. From that one profile screen it checks the header
 * texts, the hidden settings button, the recent-photo strip, the stream list and the start-stream
 * button. Each of these leads to an activity read back with next(). The profile activity stays
 * open throughout, so every later click is made on it and not on the screen just started.
 */
package com.velrerio.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.activity.CreateStreamActivity;
import com.velrerio.activity.NotificationsListActivity;
import com.velrerio.activity.PhotoViewerActivity;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.app.liveshare.R;
import com.velrerio.network.Schema;
import com.velrerio.stream.StreamHost;
import com.velrerio.views.ThumbStrip;
import com.velrerio.views.shared.ItemThumbnail;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Another person's profile, opened from their invitation in the notifications list, and a stream started with them. */
public class ProfileTest extends StreamHost {
    @Test
    public void inviterProfileShowsPhotosAndStreamsAndOpensThem() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        long ben = remoteUser("Ben", "Cole", newEmail(), "secret2");
        String name = "Hike " + System.nanoTime();
        long stream = newStream(ben, name, false);
        final long photo = upload(ben, stream);
        // The invitation comes from the other account, so it shows up in the logged-in user's
        // notifications.
        api(ben, "SendEventInvitation", "eventid=" + stream + "&targetuserids=" + me + "&types=4&emails=&userid=" + ben,
                null);
        logIn(email, "secret1");
        launch();
        Activity home = next();
        click(home, R.id.button_notifications);
        final Activity notes = next();
        assertEquals(NotificationsListActivity.class, notes.getClass());
        // A one-element array lets the anonymous Callable hand the found view back out, since the
        // locals it captures must be final.
        final View[] picture = new View[1];
        waitFor("the invitation row", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) notes.findViewById(android.R.id.list);
                // Robolectric does not build list rows by itself, so populateItems creates them
                // before the picture can be found. The check is retried because the notifications
                // arrive from the network.
                shadowOf(list).populateItems();
                picture[0] = list.findViewById(R.id.notification_invitation_userPicture);
                return picture[0] != null;
            }
        });
        // Drops the starts queued so far, so that the next activity read is the one the picture
        // click opens.
        shadowOf(mApp).clearNextStartedActivities();
        picture[0].performClick();

        final Activity profile = next();
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals("Ben Cole", ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());
        assertEquals(profile.getString(R.string.profile_startstreamwith) + " Ben",
                ((TextView) profile.findViewById(R.id.profile_startstreamwith)).getText().toString());
        // The settings button is hidden on another person's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_settings_button).getVisibility());
        row(profile, name);
        final ThumbStrip strip = (ThumbStrip) profile.findViewById(R.id.profile_activity_thumbstrip);
        final ViewGroup thumbs = (ViewGroup) strip.findViewById(R.id.thumb_container);
        waitFor("the recent photo", new Callable<Boolean>() {
            public Boolean call() {
                // The strip must settle at exactly one thumbnail, and that thumbnail's item must
                // carry the media id of the photo uploaded above.
                return thumbs.getChildCount() == 1
                        && ((ItemThumbnail) thumbs.getChildAt(0)).getActivityItem().mediaid == photo;
            }
        });
        thumbs.getChildAt(0).performClick();
        Activity viewer = next();
        assertEquals(PhotoViewerActivity.class, viewer.getClass());

        ListView streams = (ListView) profile.findViewById(android.R.id.list);
        // The row is looked up again by name, so the click lands on the invited stream wherever it
        // sits in the list.
        shadowOf(streams).performItemClick(row(profile, name));
        Activity gallery = next();
        assertEquals(StreamActivity.class, gallery.getClass());
        // The stream screen receives the chosen stream in the currentEvent extra, so its id must
        // equal the one created at the start.
        assertEquals(stream, ((Schema.Event) gallery.getIntent().getSerializableExtra("currentEvent")).eventid);

        click(profile, R.id.profile_startstreamwith);
        Activity create = next();
        assertEquals(CreateStreamActivity.class, create.getClass());
        // The create screen is handed the other person in the withFriend extra, under their first
        // and last name.
        assertEquals("Ben Cole", ((FriendInfo) create.getIntent().getParcelableExtra("withFriend")).getName());
    }
}
