/*
 * Builds a notification history on the server for the device user, opens the notifications list
 * from My Streams, and checks how the list groups it and where each tappable part leads.
 * openNotifications must run first in every test, because it fills the fields for the stream name,
 * event id, both photo ids and the My Streams activity, which the tests and helpers read. Under
 * Robolectric, screens the app asks for are only queued as intents. started drains that queue and
 * checks the one it keeps, and start is called when a test needs the screen itself. The My Streams
 * badge is fetched by delayed work, so waiting for it moves the looper clock on each poll.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerio.activity.CommentsActivity;
import com.velrerio.activity.NotificationsListActivity;
import com.velrerio.activity.PhotoViewerActivity;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.network.Schema;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Notifications: grouped as the screen groups them, each part opens its screen, like, Done marks all read. */
public class NotificationsTest extends Photos {
    private String mStream;
    private long mTheirs;
    private long mMine;
    private long mEvent;
    private Activity mStreams;

    /** Lets the app's clock run on, so its delayed work (the badge fetch) comes round. */
    private static void tick() {
        // Advancing the main looper by 500 ms runs any messages due in that span; waitForBadge
        // calls this on every poll so the clock keeps moving during the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Olga invited this device's user to a stream (that notification already read), then to another
     * one and added a photo there; this user added one too, which Olga liked and commented on. Opens
     * the list from My Streams once its badge counts the three unread groups.
     */
    private ExpandableListActivity openNotifications() {
        // Creates both users and a first shared stream; its invitation is marked read next, so it
        // lands in the Earlier section.
        sharedStream("Earlier " + System.nanoTime(), 2);
        // Marks everything so far as received, so only what follows counts as unread.
        api(mMe, "SetNotifications", "received=true", null);
        mStream = "Notes " + System.nanoTime();
        // The second stream is made directly, because sharedStream would create new users and
        // overwrite mMe and mOwner.
        mEvent = Long.parseLong(field(api(mOwner, "CreateEvent", "name=" + enc(mStream) + "&visibility=2", null), "eventid"));
        api(mOwner, "ShareEvent", "eventid=" + mEvent + "&targetuserids=" + mMe, null);
        mTheirs = upload(mOwner, mEvent);
        mMine = upload(mMe, mEvent);
        // The owner's like and comment on the device user's photo make the activity on my photos;
        // the owner's upload makes the activity in my streams.
        api(mOwner, "SetMediaRanking", "mediaid=" + mMine + "&value=1", null);
        api(mOwner, "AddMediaComment", "mediaid=" + mMine + "&text=" + enc("Nice one"), null);
        logIn(mEmail, "secret1");
        launch();
        mStreams = next();
        // Three unread groups: the new invitation, activity on my photos and activity in my
        // streams; the earlier invitation is read and not counted.
        waitForBadge("3");
        click(mStreams, R.id.button_notifications);
        final ExpandableListActivity list = (ExpandableListActivity) next();
        waitFor("the notifications", new Callable<Boolean>() {
            public Boolean call() {
                // Four sections: the three unread ones plus Earlier.
                return list.getExpandableListAdapter().getGroupCount() == 4;
            }
        });
        return list;
    }

    private void waitForBadge(final String count) {
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                tick();
                // The badge view is read fresh on each poll, since its text changes in place.
                return count.equals(((TextView) mStreams.findViewById(R.id.badge_count)).getText().toString());
            }
        });
    }

    /** The list's section captions, as it draws them. */
    private static ArrayList<String> sections(ExpandableListActivity list) {
        ArrayList<String> captions = new ArrayList<String>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Each group view is built with no view to reuse, so a new one is inflated just as the
            // list would draw it.
            captions.add(((TextView) a.getGroupView(g, true, null, list.getExpandableListView()).findViewById(R.id.caption)).getText().toString());
        }
        return captions;
    }

    /** The only row of the section at position g, as the list draws it. */
    private static View row(ExpandableListActivity list, int g) {
        // Each section here must hold exactly one row; a second row fails here instead of going
        // unchecked.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(g));
        return list.getExpandableListAdapter().getChildView(g, 0, true, null, list.getExpandableListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the linked words of a notification text, as its LinkMovementMethod does. */
    private static void tapLink(TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // The text under each span is compared whole, so the words must match the entire
            // linked run, not part of it.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(words)) {
                // The span's onClick is called directly, with no touch handling.
                span.onClick(view);
                return;
            }
        }
        // Reached only if no span covers exactly those words.
        fail("no link " + words + " in " + text);
    }

    /** The screen the app asked for last (the newest comes first); the ones before it are left behind. */
    private Intent started(Class<?> screen) {
        // The first intent the queue returns is kept, and the loop empties the rest, so the next
        // call sees only new requests.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // Left behind.
        }
        // Only the class name is matched here; callers check the extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void groupedOpenTheirScreensLikeAndMarkAllRead() {
        ExpandableListActivity list = openNotifications();
        assertEquals(NotificationsListActivity.class, list.getClass());
        assertEquals(Arrays.asList("Invitations", "Activity on my photos", "Activity in my streams", "Earlier"), sections(list));

        View invitation = row(list, 0);
        TextView caption = (TextView) invitation.findViewById(R.id.notification_invitation_caption);
        // The invitation caption holds two links: the owner's name opens the profile, and the
        // stream name opens the stream.
        assertEquals("Olga Owner added you to " + mStream, caption.getText().toString());
        tapLink(caption, "Olga Owner");
        // The profile screen gets the user id as a string extra, hence the parse.
        assertEquals(mOwner, Long.parseLong(started(ProfileActivity.class).getStringExtra("userid")));
        tapLink(caption, mStream);
        // The stream screen gets the whole event as the serializable extra currentEvent.
        assertEquals(mStream, ((Schema.Event) started(StreamActivity.class).getSerializableExtra("currentEvent")).name);
        // Section 3 is Earlier, holding the first invitation that was marked read during set-up.
        assertTrue(text(row(list, 3), R.id.notification_invitation_caption).startsWith("Olga Owner added you to Earlier "));

        View mine = row(list, 1);
        assertEquals("Olga Owner liked this photo", text(mine, R.id.notification_mycontent_likes));
        ViewGroup comments = (ViewGroup) mine.findViewById(R.id.notification_mycontent_layout);
        // The comment row is the last child of the comments layout, with its text in the child at
        // index 1.
        TextView comment = (TextView) ((ViewGroup) comments.getChildAt(comments.getChildCount() - 1)).getChildAt(1);
        assertEquals("Olga Owner: Nice one", comment.getText().toString());
        tapLink(comment, "Nice one");
        // The linked comment words open Comments for that photo, passed as a long mediaid extra.
        assertEquals(mMine, started(CommentsActivity.class).getLongExtra("mediaid", 0));
        mine.findViewById(R.id.notification_mycontent_content).performClick();
        assertEquals(mMine, ((Schema.ActivityItem) started(PhotoViewerActivity.class).getSerializableExtra("item")).mediaid);
        ImageView like = (ImageView) mine.findViewById(R.id.notification_mycontent_like_button);
        // The device user likes their own photo from the notification row, and the button's
        // drawable switches at once.
        like.performClick();
        assertEquals(R.drawable.button_notifications_like_on, shadowOf(like.getDrawable()).getCreatedFromResId());
        // Splitting on the marker leaves three pieces when it occurs twice inside the response, so
        // both the owner's like and this one are stored.
        waitFor("two likes on the server", new Callable<Boolean>() {
            public Boolean call() {
                return api(mOwner, "GetMediaRankings", "mediaids=" + mMine, null).split("<value>1</value>").length == 3;
            }
        });

        View added = row(list, 2);
        assertEquals("Olga Owner added 1 photo", text(added, R.id.notification_entry_caption));
        // The stream name in this row links to the stream; only the class of the requested screen
        // is checked.
        tapLink((TextView) added.findViewById(R.id.notification_mystreams_streamName), mStream);
        started(StreamActivity.class);
        // The first preview image opens the owner's photo in the photo viewer.
        added.findViewById(R.id.notification_invitation_eventpreview1).performClick();
        assertEquals(mTheirs, ((Schema.ActivityItem) started(PhotoViewerActivity.class).getSerializableExtra("item")).mediaid);

        // Done must finish the list and mark every notification read on the server.
        click(list, R.id.DoneButton);
        assertTrue(list.isFinishing());
        waitFor("all read on the server", new Callable<Boolean>() {
            public Boolean call() {
                // Passes once no notification is reported with received false.
                return !api(mMe, "GetNotifications", "", null).contains("<received>false</received>");
            }
        });
        // Robolectric does not pass results back between activities, so the test hands My Streams
        // a cancelled result for the list's intent before expecting the badge to read 0.
        shadowOf(mStreams).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
        waitForBadge("0");
    }

    @Test
    public void photoViewerFromANotification() {
        ExpandableListActivity list = openNotifications();
        row(list, 2).findViewById(R.id.notification_invitation_eventpreview1).performClick();
        // This time the viewer is launched, because its buttons are driven below.
        final Activity theirs = start(started(PhotoViewerActivity.class));
        waitFor("the photo", new Callable<Boolean>() {
            public Boolean call() {
                // The image drawable stays null until the photo has loaded.
                return ((ImageView) theirs.findViewById(R.id.photoviewer_imagecontainer)).getDrawable() != null;
            }
        });
        click(theirs, R.id.photoviewer_likebutton);
        waitForToast(theirs.getString(R.string.photoviewer_photoliked));
        assertEquals("1", myLike(mMe, mTheirs));
        click(theirs, R.id.photoviewer_commentbutton);
        assertEquals(mTheirs, started(CommentsActivity.class).getLongExtra("mediaid", 0));
        assertEquals(View.GONE, theirs.findViewById(R.id.photoviewer_deletebutton).getVisibility());
        click(theirs, R.id.photoviewer_flagbutton);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast(theirs.getString(R.string.photoviewer_photoflagged));
        String stream = api(mMe, "GetActivityStream", "eventids=" + mEvent, null);
        // The response is cut at the flagged photo's entry, so myflag is read from that entry
        // onward and not from the start of the stream.
        assertEquals("1", field(stream.substring(stream.indexOf("<mediaid>" + mTheirs + "<")), "myflag"));

        // Section 1 leads to the device user's own photo, where delete shows instead of flag.
        row(list, 1).findViewById(R.id.notification_mycontent_content).performClick();
        Activity mine = start(started(PhotoViewerActivity.class));
        assertEquals(View.GONE, mine.findViewById(R.id.photoviewer_flagbutton).getVisibility());
        click(mine, R.id.photoviewer_deletebutton);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast(mine.getString(R.string.photoviewer_photodeleted));
        assertFalse(api(mOwner, "GetActivityStream", "eventids=" + mEvent, null).contains("<mediaid>" + mMine + "</mediaid>"));
    }
}
