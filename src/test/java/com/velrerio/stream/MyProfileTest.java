/*
 * Uploads one photo to a new stream owned by a fresh user, logs in, and opens the profile from My
 * Streams. The test checks the shown name, the stream's row, and a single thumbnail whose
 * ActivityItem carries the uploaded media id. It then clicks the start-stream text and expects a
 * create screen in the create action.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrerio.activity.CreateStreamActivity;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.views.shared.ItemThumbnail;

import org.junit.Test;

/** One's own profile from the My Streams button: photos, streams, and starting a stream. */
public class MyProfileTest extends StreamHost {
    @Test
    public void ownProfileShowsMyPhotosAndStreamsAndStartsAStream() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        String name = "Garden diary " + System.nanoTime();
        final long photo = upload(me, newStream(me, name, false));
        logIn(email, "secret1");
        launch();
        Activity home = next();
        // Clearing the queued starts leaves the profile as the only start for next() to return
        // after the click.
        shadowOf(mApp).clearNextStartedActivities();
        click(home, R.id.button_myprofile);
        final Activity profile = next();
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());
        row(profile, name);
        final ViewGroup thumbs = (ViewGroup) profile.findViewById(R.id.profile_activity_thumbstrip).findViewById(R.id.thumb_container);
        // Thumbnails fill in after the screen opens, so the wait polls until there is exactly one
        // and it holds the uploaded photo.
        waitFor("my photo", () -> thumbs.getChildCount() == 1
                && ((ItemThumbnail) thumbs.getChildAt(0)).getActivityItem().mediaid == photo);
        TextView start = (TextView) profile.findViewById(R.id.profile_startstreamwith);
        assertEquals(profile.getString(R.string.profile_startstream), start.getText().toString());
        start.performClick();
        Activity create = next();
        assertTrue(create instanceof CreateStreamActivity);
        // The create action distinguishes this screen from the members screen, which is the same
        // activity in ActionManageStream.
        assertEquals("ActionCreateStream", create.getIntent().getAction());
    }
}
