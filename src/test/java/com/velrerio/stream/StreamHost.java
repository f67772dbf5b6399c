/*
 * Shared helpers for the stream tests, built on AppHost's server calls, screen starting and
 * polling. Some helpers act on the server as a given user: they make streams, which always sit at
 * the same coordinates, and upload a generated JPEG. Others drive the screens: they feed the app a
 * location fix at those coordinates, skip started activities until one of a wanted class appears,
 * open Search, and read list rows through Robolectric shadows. The waiting helpers poll through
 * waitFor until a row, thumbnail or toast appears.
 */
package com.velrerio.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrerio.AppHost;
import com.velrerio.app.liveshare.R;
import com.velrerio.data.LocationHandler;
import com.velrerio.views.shared.ItemThumbnail;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Streams on the server made as their people would, and the list rows the user sees. */
public abstract class StreamHost extends AppHost {
    /** A stream the given person creates; public ones sit where the app's location is. */
    public static long newStream(long userId, String name, boolean isPublic) {
        // Visibility 1 is used for public streams and 2 for private ones. The name goes through
        // enc because it travels in the query and the test names contain spaces. The fixed
        // coordinates match locate, so public streams are near the device.
        return Long.parseLong(field(api(userId, "CreateEvent", "name=" + enc(name) + "&visibility=" + (isPublic ? 1 : 2)
                + "&latitude=37.72&longitude=-122.42", null), "eventid"));
    }

    /** The phone's location fix, as the location service reports it: where the public test streams are. */
    public void locate() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.72);
        here.setLongitude(-122.42);
        // The fix is handed straight to the app's LocationHandler, as the provider would deliver
        // it, so no location provider needs to run.
        LocationHandler.get(mApp).onLocationChanged(here);
    }

    /** A small JPEG photo. */
    public static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 16x12 RGB image encoded as JPEG.
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers need not handle checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** A photo the given person uploads into a stream; returns its media id. */
    public static long upload(long userId, long eventId) {
        // The JPEG bytes go with the request, and the mediaid field of the reply is parsed into
        // the returned id.
        return Long.parseLong(field(api(userId, "UploadMedia", "eventid=" + eventId, jpeg()), "mediaid"));
    }

    /** Starts the screens the app asks for until one of the given kind, and returns that one. */
    public <T extends Activity> T next(Class<T> kind) {
        Activity next;
        do {
            // Screens of other kinds, such as the launch activity before Create Stream, are
            // started and passed over.
            next = next();
        } while (!kind.isInstance(next));
        return kind.cast(next);
    }

    /** Long-presses a row and picks the single entry of its menu; returns that entry's title. */
    public static String pickFromRowMenu(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildAt counts only visible rows, so the first visible position is subtracted. For
        // example, position 7 with row 5 at the top is child 2.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry title is read before the click that picks it.
        String title = menu.getListView().getAdapter().getItem(0).toString();
        shadowOf(menu).clickOnItem(0);
        return title;
    }

    /** Opens Search from the options menu of My Streams and searches for the text. */
    public Activity search(Activity home, String text) {
        // clickMenuItem fires the item without showing the menu. The Search screen is then the
        // next screen started.
        shadowOf(home).clickMenuItem(R.id.menuitem_search);
        Activity search = next();
        type(search, R.id.SearchField, text);
        click(search, R.id.SearchButton);
        return search;
    }

    /** Waits for a photo in the For Now row of My Streams and returns its thumbnail. */
    public static View forNow(final Activity home, final long mediaId) {
        final View[] thumb = new View[1];
        waitFor("photo " + mediaId + " in For Now", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The result is ignored. The call only makes the list build its rows, so the For
                // Now strip inside them exists.
                indexOf(home, "");
                ViewGroup strip = (ViewGroup) home.findViewById(R.id.thumb_container);
                // The strip stays null until its row has been built, and then the wait simply goes
                // on.
                for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
                    // Every child is cast to ItemThumbnail, and the last child with the media id
                    // wins.
                    if (((ItemThumbnail) strip.getChildAt(i)).getActivityItem().mediaid == mediaId) {
                        thumb[0] = strip.getChildAt(i);
                    }
                }
                return thumb[0] != null;
            }
        });
        return thumb[0];
    }

    /** The position of the list row showing the text, or -1. */
    public static int indexOf(Activity activity, String text) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Robolectric does not lay out list rows by itself, so populateItems builds them before
        // their text is searched.
        shadowOf(list).populateItems();
        return shadowOf(list).findIndexOfItemContainingText(text);
    }

    /** Waits until a row of the list shows the text, and returns its position. */
    public static int row(final Activity activity, final String text) {
        waitFor("a row with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return indexOf(activity, text) >= 0;
            }
        });
        // Searches again after the wait, so the position is read from the rows as they are now.
        return indexOf(activity, text);
    }

    /** Waits for a toast starting with the text. */
    public static void toast(final String text) {
        waitFor("a toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String shown = ShadowToast.getTextOfLatestToast();
                // Matches a prefix, so toasts with added detail still pass. A null text means no
                // toast has been shown yet.
                return shown != null && shown.startsWith(text);
            }
        });
    }
}
