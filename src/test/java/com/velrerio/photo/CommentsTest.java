/*
 * Tests CommentsActivity, reached from a photo's fullscreen menu. The screen polls the server on a
 * timer tied to the main looper's clock. So each wait helper first runs tick to move that clock
 * half a second, then checks the list, the likers line or the input box. The tests post, delete
 * and flag comments and confirm each through the server API. The last test pauses the screen while
 * a poll runs on Core's worker thread and checks that no later poll fills the list until the
 * screen resumes.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.activity.CommentsActivity;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Comments on a photo: the list and the likers, post, delete one's own, flag another's, a name opens the profile. */
public class CommentsTest extends Photos {
    /** Lets the screen's clock run on, so its polls (timed by that clock) come round. */
    private static void tick() {
        // Each call moves the clock 500 ms and runs what comes due, so the number of calls before
        // a poll depends on its interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The row of the comment list whose text starts with the given words, once shown. */
    private static View row(final ListActivity comments, final String start) {
        // An array holds the row across the anonymous Callable, which can capture only final
        // locals.
        final View[] found = new View[1];
        waitFor("the comment " + start, new Callable<Boolean>() {
            public Boolean call() {
                tick();
                ListView list = comments.getListView();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // The last matching child wins. A match from an earlier pass is kept, so once
                    // found the row is returned even if a later pass misses it.
                    found[0] = ((TextView) row.findViewById(R.id.comment_text)).getText().toString().startsWith(start) ? row : found[0];
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void waitForCount(final ListActivity comments, final int count) {
        waitFor(count + " comments", new Callable<Boolean>() {
            public Boolean call() {
                tick();
                // getCount counts adapter items, not visible children, so rows off screen count
                // too.
                return comments.getListView().getCount() == count;
            }
        });
    }

    /** Waits until the comment box takes text again after a post was tried. */
    private static void waitForInput(final Activity comments) {
        waitFor("the comment box", new Callable<Boolean>() {
            public Boolean call() {
                // Unlike the other waits, this one does not move the clock.
                return comments.findViewById(R.id.comment_input).isEnabled();
            }
        });
    }

    private static void waitForLikers(final Activity comments, final String text) {
        waitFor("the likers " + text, new Callable<Boolean>() {
            public Boolean call() {
                tick();
                return ((TextView) comments.findViewById(R.id.comment_admirers)).getText().toString().equals(text);
            }
        });
    }

    /** Presses ENTER in the comment box. */
    private static void send(Activity comments, String text) {
        type(comments, R.id.comment_input, text);
        // A single key-down event is enough for the box to post.
        comments.findViewById(R.id.comment_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void readPostDeleteFlagAndOpenProfile() {
        String name = "Comments " + System.nanoTime();
        long event = sharedStream(name, 2);
        long media = upload(mOwner, event);
        api(mOwner, "AddMediaComment", "mediaid=" + media + "&text=" + enc("Nice light"), null);
        api(mOwner, "SetMediaRanking", "mediaid=" + media + "&value=1", null);
        Activity gallery = openStream(name);
        waitForSlots(gallery, 1);
        fullscreenMenu(gallery);
        // For a stream member, menu item 1 opens the comments; the public-stream test uses item 2.
        tapMenu(gallery, 1);
        final ListActivity comments = (ListActivity) next();
        assertEquals(CommentsActivity.class, comments.getClass());
        // Rows read as the poster's first name, a colon and the text.
        row(comments, "Olga: Nice light");
        waitFor("the likers", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) comments.findViewById(R.id.comment_admirers)).getText().toString().contains("Olga");
            }
        });

        send(comments, "Thanks");
        waitForToast(comments.getString(R.string.comments_commentposted));
        // A long click on one's own comment asks to delete it. Before confirming, the owner's
        // notifications must already contain type 4.
        row(comments, "Dee: Thanks").performLongClick();
        assertTrue(api(mOwner, "GetNotifications", "", null).contains("<type>4</type>"));
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForCount(comments, 1);
        // One comment remains on the server, the owner's.
        assertEquals(1, api(mOwner, "GetMediaComments", "mediaid=" + media, null).split("<comment>").length - 1);

        // A long click on another user's comment flags it instead. The flagged comment leaves the
        // list, and the server reports myflag 1 for this user.
        row(comments, "Olga: Nice light").performLongClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForCount(comments, 0);
        assertEquals("1", field(api(mMe, "GetMediaComments", "mediaid=" + media, null), "myflag"));

        send(comments, "Hello again");
        // The poster's picture in a row opens that user's profile.
        row(comments, "Dee: Hello again").findViewById(R.id.comment_user_image).performClick();
        assertEquals(ProfileActivity.class, next().getClass());
    }

    @Test
    public void emptyCommentIsNotPosted() {
        String name = "Empty comment " + System.nanoTime();
        long event = sharedStream(name, 2);
        long media = upload(mOwner, event);
        Activity gallery = openStream(name);
        waitForSlots(gallery, 1);
        fullscreenMenu(gallery);
        tapMenu(gallery, 1);
        Activity comments = next();
        // Whitespace only: the server must receive nothing, and the box must take text again.
        send(comments, "  ");
        waitForInput(comments);
        assertEquals(-1, api(mOwner, "GetMediaComments", "mediaid=" + media, null).indexOf("<comment>"));
    }

    @Test
    public void noSessionAsksToLogInAndPostsNothing() {
        String name = "Public comment " + System.nanoTime();
        long media = publicPhoto(name);
        Activity gallery = openPublicStream(name);
        waitForSlots(gallery, 1);
        fullscreenMenu(gallery);
        tapMenu(gallery, 2);
        Activity comments = next();
        send(comments, "Hi");
        // With no session, the post asks to log in; the negative button declines, so nothing is
        // sent.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        waitForInput(comments);
        assertEquals(-1, api(mOwner, "GetMediaComments", "mediaid=" + media, null).indexOf("<comment>"));
    }

    @Test
    public void pausedDuringALoadPollsNoMoreAndResumedNamesEachLikerOnce() throws Exception {
        String name = "Paused comments " + System.nanoTime();
        long event = sharedStream(name, 2);
        long media = upload(mOwner, event);
        api(mOwner, "SetMediaRanking", "mediaid=" + media + "&value=1", null);
        Activity gallery = openStream(name);
        waitForSlots(gallery, 1);
        fullscreenMenu(gallery);
        tapMenu(gallery, 1);
        ListActivity comments = (ListActivity) next();
        // The first poll must have filled the likers before the screen is paused in the middle of
        // a later poll.
        waitForLikers(comments, "Olga likes this.");

        // Another screen comes over it while its comment poll is under way on the app's worker thread.
        Thread worker = ReflectionHelpers.getStaticField(Core.class, "sWorkerThread");
        // Samples the worker's stack for a poll inside getMediaComments. The clock is ticked
        // between samples so that a poll starts, and the test fails after 100000 tries.
        for (int i = 0; !Arrays.toString(worker.getStackTrace()).contains("getMediaComments"); i++) {
            if (i == 100000) {
                fail("no comment poll");
            }
            tick();
        }
        // The activity's own Instrumentation drives the lifecycle, so onPause runs without another
        // activity being started.
        Instrumentation host = ReflectionHelpers.getField(comments, "mInstrumentation");
        host.callActivityOnPause(comments);
        // Commented once that poll has its answer, so only a later poll can show it.
        while (Arrays.toString(worker.getStackTrace()).contains("getMediaComments")) {
            Thread.sleep(10);
        }
        api(mOwner, "AddMediaComment", "mediaid=" + media + "&text=" + enc("Later"), null);
        // 40 ticks of 500 ms, with 50 ms sleeps, give the screen 20 s of clock and the worker 2 s
        // of real time. Any poll that ran despite the pause would load the new comment.
        for (int i = 0; i < 40; i++) {
            tick();
            Thread.sleep(50);
        }
        // Still empty, because the poll under way at the pause finished before the comment
        // existed.
        assertEquals(0, comments.getListView().getCount());

        // After the resume, this user's like is added; the likers line must name the other liker
        // and this user once each, and the later comment must show.
        host.callActivityOnResume(comments);
        api(mMe, "SetMediaRanking", "mediaid=" + media + "&value=1", null);
        waitForLikers(comments, "Olga and you like this.");
        row(comments, "Olga: Later");
    }
}
