/*
 * Tests the streams map activity and the manual location it sets. Each test starts with a fresh
 * LocationHandler singleton and map centre, and with the shadow location manager reporting LAT,
 * LON. Streams are created at or near that point, and My Streams is loaded until their rows show.
 * Only then is the map started by an explicit intent, so its overlay is built from the loaded
 * list. Helpers synthesise MotionEvents on the MapView to pan it or tap a marker. The assertions
 * read the overlay's items, the map centre and LocationHandler's map location.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.velrerio.AppHost;
import com.velrerio.activity.LiveShareMapActivity;
import com.velrerio.activity.MapOverlay;
import com.velrerio.activity.PublicEventListActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.activity.TrendingDataSource;
import com.velrerio.app.liveshare.R;
import com.velrerio.data.LocationHandler;
import com.velrerio.media.MediaItem;
import com.velrerio.stream.StreamHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

/** Map of streams (no screen of the app opens it; started as Android would) and the manual location. */
public class MapTest extends AppHost {
    /**
     * Degrees; the map reports its centre in microdegrees, so LAT is compared as 40000000 and LON
     * as -100000000.
     */
    private static final double LAT = 40.0, LON = -100.0;
    /**
     * The nanosecond suffix keeps these stream names distinct from streams made by other tests, so
     * row and marker lookups match only this test's streams.
     */
    private final String mName = "Mapped " + System.nanoTime();
    private final String mEmail = newEmail();
    /**
     * Server user ids from remoteUser: the signed-in user, and the user who creates the streams
     * and shares them with that user.
     */
    private long mMe;
    private long mOther;

    /** A new process with the phone at LAT, LON. */
    @Before
    public void newProcess() {
        // Both statics outlive a test in the same JVM. Clearing them makes LocationHandler.get and
        // the map start as in a new process, so a centre left by an earlier test's pan is not
        // reused.
        ReflectionHelpers.setStaticField(LocationHandler.class, "mLocationHandlerSingleton", null);
        ReflectionHelpers.setStaticField(LiveShareMapActivity.class, "mMapCenter", null);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        // The fix is simulated before any user or screen exists, so the first location the app
        // reads is LAT, LON.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        mMe = remoteUser("Mae", "Map", mEmail, "secret1");
        mOther = remoteUser("Ole", "Other", newEmail(), "secret1");
    }

    /**
     * Down time and event time are both now; a single pointer with meta state 0.
     */
    private static void touch(MapView view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void pan(MapView view, float dy) {
        // Width and height are halved in integer arithmetic before the float assignment. The first
        // move of 20 pixels starts the drag before the jump to dy, so the centre moves by dy
        // pixels in total.
        float x = view.getWidth() / 2, y = view.getHeight() / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y + 20);
        touch(view, MotionEvent.ACTION_MOVE, x, y + dy);
        touch(view, MotionEvent.ACTION_UP, x, y + dy);
    }

    /**
     * A set, because the tests check only membership and not the order of the overlay's items;
     * duplicate names collapse.
     */
    private static HashSet<String> names(MapOverlay markers) {
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < markers.size(); i++) {
            names.add(markers.getItem(i).getEvent().name);
        }
        return names;
    }

    /**
     * Waits for each named row, so a screen opened afterwards sees a list that holds those
     * streams. With no names, it returns as soon as My Streams is open.
     */
    private ListActivity myStreamsWith(String... names) {
        ListActivity home = (ListActivity) Lists.myStreams(this, mEmail);
        for (String name : names) {
            Lists.waitForRow(home.getListView(), name);
        }
        return home;
    }

    @Test
    public void streamsOfCurrentListAreMarkersThatOpenTheirStream() {
        Lists.stream(mOther, mName + " here", 2, mMe, LAT, LON);
        // One degree north of the first stream, so the two markers sit at distinct points.
        Lists.stream(mOther, mName + " there", 2, mMe, LAT + 1, LON);
        myStreamsWith(mName + " here", mName + " there");
        Activity map = start(new Intent(mApp, LiveShareMapActivity.class));
        MapView view = (MapView) map.findViewById(R.id.mapview);
        MapOverlay markers = (MapOverlay) view.getOverlays().get(0);
        HashSet<String> names = names(markers);
        assertTrue(names.contains(mName + " here") && names.contains(mName + " there"));

        // Moves the centre away first, so the location button visibly brings it back to LAT, LON:
        // 40000000 and -100000000 microdegrees.
        view.getController().animateTo(new com.google.android.maps.GeoPoint(0, 0));
        click(map, R.id.button_location_flat_normal);
        assertEquals((int) (LAT * 1E6), view.getMapCenter().getLatitudeE6());
        assertEquals((int) (LON * 1E6), view.getMapCenter().getLongitudeE6());

        // A tap 2 pixels above the centre lands on the marker of the stream placed at the centre.
        // A hit adds exactly one child view to the MapView, and a click on that child must start
        // StreamActivity.
        int children = view.getChildCount();
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2 - 2);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2 - 2);
        assertEquals(children + 1, view.getChildCount());
        view.getChildAt(children).performClick();
        Intent gallery = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StreamActivity.class.getName(), gallery.getComponent().getClassName());
    }

    @Test
    public void markersFollowTheListWhileTheMapIsOpen() {
        long left = Lists.stream(mOther, mName + " left", 2, mMe, LAT, LON);
        Lists.stream(mOther, mName + " kept", 2, mMe, LAT + 1, LON);
        ListActivity home = myStreamsWith(mName + " left", mName + " kept");
        Activity map = start(new Intent(mApp, LiveShareMapActivity.class));
        MapView view = (MapView) map.findViewById(R.id.mapview);
        final MapOverlay markers = (MapOverlay) view.getOverlays().get(0);
        // Left on another phone; a manual location far from here reloads My Streams.
        api(mMe, "SetEventAttendance", "eventid=" + left + "&subscribed=false", null);
        pan(view, 10);
        pan(view, 3500);
        // The overlay is updated from the reloaded list while the map is open, so only the marker
        // of the stream that was left goes.
        waitFor("the marker of the stream left to go", () -> !names(markers).contains(mName + " left"));
        assertTrue(names(markers).contains(mName + " kept"));

        // Once the map is closed its markers no longer follow the list.
        map.finish();
        // After the map is destroyed, the kept stream is unfollowed through its row menu. The old
        // overlay still holding its marker shows that the map stopped following the list.
        destroyFinished();
        StreamHost.pickFromRowMenu(home, Lists.row(home.getListView(), mName + " kept"));
        // Waiting for the row to go proves the list has changed, so the final check is not made
        // before the list could have updated the overlay.
        waitFor("the unfollowed row to go", () -> Lists.row(home.getListView(), mName + " kept") < 0);
        assertTrue(names(markers).contains(mName + " kept"));
    }

    @Test
    public void manualLocationFromMapIsUsedForPublicStreams() {
        // 0.3 degrees north, where the 3500-pixel pan below takes the map centre; the second
        // stream is placed there.
        double away = LAT + 0.3;
        Lists.stream(mOther, mName + " near the phone", 1, 0, LAT, LON);
        Lists.stream(mOther, mName + " away", 1, 0, away, LON);
        // No rows are awaited; My Streams only has to be open, since its list holds the
        // public-streams entry clicked below.
        ListActivity home = myStreamsWith();
        MapView view = (MapView) start(new Intent(mApp, LiveShareMapActivity.class)).findViewById(R.id.mapview);
        pan(view, 10);
        // At zoom 14 a pixel is about 86 microdegrees: 3500 pixels down move the centre 0.3 degrees north.
        pan(view, 3500);
        // The 0.01 degree tolerance allows for the approximate pixel size stated above.
        assertEquals(away, LocationHandler.get(mApp).getMapLocation().getLatitude(), 0.01);

        final ListView list = home.getListView();
        // The entry is found by its item id, not its label. performItemClick returns true once it
        // has clicked, which also ends the wait.
        waitFor("the For Now row", () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (((MediaItem) list.getItemAtPosition(i)).mId == TrendingDataSource.TRENDING_PHOTOS) {
                    return shadowOf(list).performItemClick(i);
                }
            }
            return false;
        });
        Activity streams = next();
        assertEquals(PublicEventListActivity.class, streams.getClass());
        // The public list must use the manual location: the stream at the map centre shows, and
        // the one at the phone's location, 0.3 degrees away, does not.
        Lists.waitForRow(((ListActivity) streams).getListView(), mName + " away");
        assertEquals(-1, Lists.row(((ListActivity) streams).getListView(), mName + " near the phone"));
    }
}
