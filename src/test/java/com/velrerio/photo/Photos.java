/*
 * Base class for the photo tests, built on AppHost. It creates users, streams and uploads on the
 * server through the API. It opens the gallery or photo viewer the way a user reaches them. It
 * finds the gallery's layers inside its RenderView and sends that view taps. sharedStream fills
 * mEmail, mMe and mOwner, so it must run before openStream or anything else that reads them;
 * publicPhoto fills only mOwner. Each wait hands waitFor a named Callable holding the condition,
 * since server replies and UI updates arrive asynchronously.
 */
package com.velrerio.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrerio.AppHost;
import com.velrerio.activity.SplashActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.media.GridLayer;
import com.velrerio.media.HudLayer;
import com.velrerio.media.Layer;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MenuBar;
import com.velrerio.media.RenderView;
import com.velrerio.network.Schema;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Photo-job test base: streams and photos made by other people, and the gallery's RenderView. */
public abstract class Photos extends AppHost {
    /**
     * The device user's login email, set by sharedStream.
     */
    protected String mEmail;
    /**
     * Server user id of the device user.
     */
    protected long mMe;
    /**
     * Server user id of the other person, who owns the streams and photos.
     */
    protected long mOwner;

    /** A small JPEG, as a camera would give. */
    public static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 64×48 RGB image encoded as JPEG gives real image bytes for uploads without
            // any file on disk.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            // A checked I/O failure becomes an AssertionError, so callers need no throws clause
            // and the test fails.
            throw new AssertionError(e);
        }
    }

    /** This device's user and another person; the other person's stream with the device's user in it. */
    protected long sharedStream(String name, int visibility) {
        mEmail = newEmail();
        // Both users get fresh emails on each call, so calls never collide on the server, but each
        // call replaces the ids held in the fields.
        mMe = remoteUser("Dee", "Vice", mEmail, "secret1");
        mOwner = remoteUser("Olga", "Owner", newEmail(), "secret1");
        long event = Long.parseLong(field(api(mOwner, "CreateEvent", "name=" + enc(name) + "&visibility=" + visibility, null), "eventid"));
        // Sharing with the device user lets the stream show in their My Streams.
        api(mOwner, "ShareEvent", "eventid=" + event + "&targetuserids=" + mMe, null);
        return event;
    }

    /** Another person's public stream with one photo of theirs; returns the photo. */
    protected long publicPhoto(String name) {
        mOwner = remoteUser("Pat", "Public", newEmail(), "secret1");
        long event = Long.parseLong(field(api(mOwner, "CreateEvent", "name=" + enc(name) + "&visibility=1", null), "eventid"));
        return upload(mOwner, event);
    }

    /** Opens a public stream without logging in: Welcome, the search key, the stream found. */
    protected Activity openPublicStream(String name) {
        launch();
        // The first screen takes the search key, which opens the search list.
        next().onSearchRequested();
        final ListActivity search = (ListActivity) next();
        type(search, R.id.SearchField, name);
        click(search, R.id.SearchButton);
        waitFor("the stream found", new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one result is expected, since callers make the name unique with a
                // nanoTime suffix.
                return search.getListView().getCount() == 1;
            }
        });
        shadowOf(search.getListView()).performItemClick(0);
        return next();
    }

    protected static long upload(long user, long event) {
        // The JPEG bytes go as the request body, and the new media id is parsed from the response.
        return Long.parseLong(field(api(user, "UploadMedia", "eventid=" + event, jpeg()), "mediaid"));
    }

    /** Logs in and opens the stream from My Streams. */
    protected Activity openStream(final String name) {
        logIn(mEmail, "secret1");
        launch();
        final ListActivity streams = (ListActivity) next();
        final ListView list = streams.getListView();
        // A one-element array lets the anonymous Callable record the found row; it cannot assign a
        // local int.
        final int[] row = { -1 };
        waitFor("the stream in My Streams", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getCount(); i++) {
                    // Rows whose item carries no Event property are skipped.
                    Schema.Event e = (Schema.Event) ((MediaItem) list.getItemAtPosition(i)).mProperties.get(Schema.Event.class);
                    if (e != null && name.equals(e.name)) {
                        row[0] = i;
                    }
                }
                // The last matching row wins; -1 means the stream is not listed yet, so the wait
                // goes on.
                return row[0] >= 0;
            }
        });
        shadowOf(list).performItemClick(row[0]);
        return next();
    }

    public static RenderView renderView(Activity gallery) {
        // The gallery's RenderView is the first child of its content view.
        return (RenderView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Layer> T layer(Activity gallery, Class<T> cls) {
        // Returns the first layer of the asked type in the render view's update list; if none
        // matches, the test fails.
        for (Layer l : renderView(gallery).getLists().updateList) {
            if (cls.isInstance(l)) {
                return (T) l;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    public static GridLayer grid(Activity gallery) {
        return layer(gallery, GridLayer.class);
    }

    public static HudLayer hud(Activity gallery) {
        return layer(gallery, HudLayer.class);
    }

    public static void waitForSlots(final Activity gallery, final int count) {
        waitFor(count + " photos", new Callable<Boolean>() {
            public Boolean call() {
                return grid(gallery).getNumSlots() == count;
            }
        });
    }

    /** Opens a photo fullscreen by its media id (the first photo for 0); returns the menu bar. */
    public static MenuBar fullscreenMenu(Activity gallery, long media) {
        GridLayer grid = grid(gallery);
        int slot = 0;
        // Walks the slots until the display item's id equals the media id; with 0 the loop never
        // runs and slot 0 is used.
        while (media != 0 && grid.getDisplayItemForSlotId(slot).mItemRef.mId != media) {
            slot++;
        }
        // Taps only when that slot is not already open fullscreen, so calling again for the open
        // photo sends no second tap.
        if (grid.getState() != GridLayer.STATE_FULL_SCREEN || grid.getCurrentSelectedSlot() != slot) {
            PointF at = new PointF();
            grid.getSlotPosition(slot, at);
            tap(gallery, at.x + 48, at.y + 36);
        }
        return (MenuBar) hud(gallery).getMenuBar();
    }

    public static MenuBar fullscreenMenu(Activity gallery) {
        return fullscreenMenu(gallery, 0);
    }

    /** Taps entry k of the fullscreen menu bar. */
    public static void tapMenu(Activity gallery, int k) {
        MenuBar bar = (MenuBar) hud(gallery).getMenuBar();
        // The bar is split into equal-width entries, and the tap lands on entry k's centre,
        // halfway down the bar; for example, a bar 300 wide with 3 entries puts k = 2 at x + 250.
        tap(gallery, bar.getX() + (k + 0.5f) * bar.getWidth() / bar.getMenus().length, bar.getY() + bar.getHeight() / 2);
    }

    /** The device user's like of a photo, as the server holds it. */
    public static String myLike(long user, long media) {
        String rankings = api(user, "GetMediaRankings", "mediaids=" + media, null);
        // With no ranking by this user the response has no value to read, so "0" stands for not
        // liked.
        return rankings.contains("<userid>" + user + "</userid>") ? field(rankings, "value") : "0";
    }

    /** Opens a deep link to a photo on this device, as the browser would; returns the photo viewer. */
    protected Activity openLink(String link) {
        // Empties the queue of started intents, so only those caused by this link are seen below.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // Screens asked for before are left behind.
        }
        // The link reaches the splash screen as the data of an ACTION_VIEW intent.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(mApp, SplashActivity.class));
        Intent myStreams = null;
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null;) {
            // Splash routes twice (create and resume); Android delivers both to one My Streams.
            myStreams = i.getData() != null ? i : myStreams;
        }
        // My Streams is launched with the link, and the photo viewer is the second screen reached
        // after it.
        start(myStreams);
        next();
        return next();
    }

    /** Answers the confirmation the app shows. */
    public static void confirm(final int button) {
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                // Only a dialog that is still showing counts, so a dismissed one from an earlier
                // step is not answered again.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // button is a DialogInterface constant such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    public static void waitForToast(final String text) {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with different text does
                // not matter.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** A finger down and up at a point of the gallery. */
    public static void tap(Activity gallery, float x, float y) {
        RenderView view = renderView(gallery);
        // Down and up share one down time, with the up 50 ms later, giving a quick press at one
        // point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main-thread work the tap posted, so its effects are in place before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
