/*
 * Tests liking and unliking a photo from the fullscreen gallery menu and from the photo viewer's
 * like button. It also covers the paths with no session, where the login prompt is cancelled. Each
 * logged-in test waits until three things agree: the server's like value for the device user, the
 * icon the app shows and the latest toast. The icon is read through a Callable so one waiting
 * helper serves both screens. One Callable reads the menu entry's icon and the other the resource
 * behind the viewer's ImageButton.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ImageButton;

import com.velrerio.activity.PhotoViewerActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.media.MenuBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Like and unlike a photo, fullscreen in the gallery and in the photo viewer. */
public class LikeTest extends Photos {
    /** Waits until the server holds the like, the icon shows it and the toast tells it. */
    private static void waitForLike(final long me, final long media, final String value, final Callable<Integer> icon,
            final int expected, final String toast) {
        // All three conditions are polled together, so the wait ends only once the server value,
        // the icon and the toast match at the same moment.
        waitFor("like " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value.equals(myLike(me, media)) && icon.call() == expected
                        && toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void likeAndUnlikeFullscreen() throws Exception {
        String name = "Like " + System.nanoTime();
        long event = sharedStream(name, 2);
        long media = upload(mOwner, event);
        final Activity gallery = openStream(name);
        waitForSlots(gallery, 1);
        final MenuBar bar = fullscreenMenu(gallery);
        Callable<Integer> icon = new Callable<Integer>() {
            public Integer call() {
                return bar.getMenus()[0].icon;
            }
        };
        tapMenu(gallery, 0);
        waitForToast("Photo liked.");
        // The icon must already read liked by the time the toast shows, before the server value is
        // polled.
        assertEquals(R.drawable.icon_liked, (int) icon.call());
        waitForLike(mMe, media, "1", icon, R.drawable.icon_liked, "Photo liked.");
        tapMenu(gallery, 0);
        waitForToast("Photo unliked.");
        assertEquals(R.drawable.icon_like, (int) icon.call());
        waitForLike(mMe, media, "0", icon, R.drawable.icon_like, "Photo unliked.");
    }

    @Test
    public void likeAndUnlikeInThePhotoViewer() {
        long event = sharedStream("Viewer like " + System.nanoTime(), 2);
        long media = upload(mOwner, event);
        logIn(mEmail, "secret1");
        final Activity viewer = openLink("liveshare://stream/" + event + "/" + media);
        assertEquals(PhotoViewerActivity.class, viewer.getClass());
        Callable<Integer> icon = new Callable<Integer>() {
            public Integer call() {
                // getCreatedFromResId gives the resource id the drawable was loaded from, so it
                // can be compared with the R.drawable constants.
                return shadowOf(((ImageButton) viewer.findViewById(R.id.photoviewer_likebutton)).getDrawable()).getCreatedFromResId();
            }
        };
        click(viewer, R.id.photoviewer_likebutton);
        waitForLike(mMe, media, "1", icon, R.drawable.icon_liked, viewer.getString(R.string.photoviewer_photoliked));
        click(viewer, R.id.photoviewer_likebutton);
        waitForLike(mMe, media, "0", icon, R.drawable.icon_like, viewer.getString(R.string.photoviewer_photounliked));
    }

    @Test
    public void photoViewerLikeCancelledAtTheLoginPromptShowsNoLike() {
        long event = sharedStream("Viewer cancel " + System.nanoTime(), 2);
        long media = upload(mOwner, event);
        logIn(mEmail, "secret1");
        Activity viewer = openLink("liveshare://stream/" + event + "/" + media);
        // The session ends after the viewer is open, so the like tap finds no login and has to
        // ask.
        SessionManager.onLogout(mApp);
        click(viewer, R.id.photoviewer_likebutton);
        // The negative button declines the login prompt.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        waitForToast(viewer.getString(R.string.photoviewer_likelogincancelled));
        ImageButton like = (ImageButton) viewer.findViewById(R.id.photoviewer_likebutton);
        assertEquals(R.drawable.icon_like, shadowOf(like.getDrawable()).getCreatedFromResId());
        // Nothing reached the server: myLike gives "0" when the user has no ranking.
        assertEquals("0", myLike(mMe, media));
    }

    @Test
    public void noSessionAsksToLogInAndCancels() {
        String name = "Public like " + System.nanoTime();
        // A public stream, opened below without logging in, so no session exists at all.
        long media = publicPhoto(name);
        Activity gallery = openPublicStream(name);
        waitForSlots(gallery, 1);
        fullscreenMenu(gallery);
        tapMenu(gallery, 1);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        waitForToast("Action canceled.\nYou must be logged in to like photos.");
        // indexOf returns -1 only when the rankings response has no ranking element, so nobody's
        // like was stored.
        assertEquals(-1, api(mOwner, "GetMediaRankings", "mediaids=" + media, null).indexOf("<ranking>"));
    }
}
