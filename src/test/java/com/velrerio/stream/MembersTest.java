/*
 * Seeds a private stream owned by the logged-in user and shares it with a second user, then opens
 * its gallery from My Streams. The test taps near the render view's lower right corner until a
 * start is queued. The members screen is a CreateStreamActivity in the manage action, with the
 * stream name filled in and existing members shown as pills. After a typed address is added and
 * saved, the server's list must hold both that address and the earlier member.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.activity.CreateStreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.media.RenderView;
import com.velrerio.photo.Photos;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** A stream's members, managed from the members button of its gallery. */
public class MembersTest extends StreamHost {
    @Test
    public void galleryMembersButtonShowsMembersAndAddsPeople() {
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        long cara = remoteUser("Cara", "Diaz", newEmail(), "secret3");
        String name = "Book club " + System.nanoTime();
        long stream = newStream(me, name, false);
        // Sharing through the API before login gives the stream a second member, whom the members
        // screen must show.
        api(me, "ShareEvent", "eventid=" + stream + "&targetuserids=" + cara, null);
        logIn(email, "secret1");
        launch();
        Activity home = next();
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row(home, name));
        final Activity gallery = next();
        final RenderView view = Photos.renderView(gallery);
        waitFor("the members screen", () -> {
            // The point sits 50 pixels from the right edge and 47 from the bottom. The tap is
            // repeated because the gallery may not be ready on the first try.
            // peekNextStartedActivity leaves the start queued for next().
            Photos.tap(gallery, view.getWidth() - 50, view.getHeight() - 47);
            return shadowOf(mApp).peekNextStartedActivity() != null;
        });
        final CreateStreamActivity members = next(CreateStreamActivity.class);
        assertEquals("ActionManageStream", members.getIntent().getAction());
        assertEquals(name, ((TextView) members.findViewById(R.id.StreamName)).getText().toString());
        // Members arrive after the screen opens, so the pills are polled.
        waitFor("Cara among the members", () -> pills(members).contains("Cara Diaz"));
        String eve = newEmail();
        type(members, R.id.AddFriend, eve);
        ListView suggestions = (ListView) members.findViewById(R.id.friendList);
        shadowOf(suggestions).populateItems();
        shadowOf(suggestions).performItemClick(shadowOf(suggestions).findIndexOfItemContainingText(eve));
        click(members, R.id.PositiveButton);
        waitFor("the update", members::isFinishing);
        assertEquals(members.getString(R.string.createstream_updated), ShadowToast.getTextOfLatestToast());
        String list = api(me, "GetSharedEventUsers", "eventids=" + stream, null);
        // The earlier member must still be present, matched by user id, after the update.
        assertTrue(list, list.contains(eve) && list.contains("<userid>" + cara + "</userid>"));
    }

    /**
     * Reads only the first child of entitizedList, so all pills must sit in that one row, and each
     * of its children must be a TextView or the cast fails.
     */
    private static ArrayList<String> pills(Activity members) {
        ViewGroup row = (ViewGroup) ((ViewGroup) members.findViewById(R.id.entitizedList)).getChildAt(0);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return names;
    }
}
