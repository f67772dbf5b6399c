/*
 * Shows the media sets of the shared "mediafeed" as map markers and turns a large enough pan into
 * a new manual location. onCreate copies the feed's sets into a MapOverlay, wires the relocate
 * button, and installs a touch listener that, when a drag ends at zoom 12 or closer and the center
 * has moved more than 5 km, stores the new center as persistent latitude and longitude globals and
 * in the LocationHandler. mMapCenter is static, so the reference center survives the activity
 * being recreated. onResume resets the overlay and onDestroy shuts it down.
 */
package com.velrerio.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.data.LocationHandler;
import com.velrerio.data.PersistentGlobals;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class LiveShareMapActivity extends MapActivity {

    private MapOverlay mItemizedOverlay = null;

    /**
     * A pan must move the map center strictly farther than this many kilometres from the last
     * reference center to count.
     */
    private final static double DISTANCE_CHANGE_KM = 5;

    /**
     * Compared against the map's zoom level with >=, so pans below zoom 12 never change the
     * location.
     */
    private final static double QUERY_MAX_ZOOM_LEVEL = 12.0;

    private final static double EARTH_RADIUS_KM = 6371.0;

    /**
     * Null until the first completed pan, which only records a reference center and reports no
     * location.
     */
    private static GeoPoint mMapCenter = null; // Static persistence

    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        // The streams of the current list: the feed its adapter published.
        ArrayList<MediaItem> liveEvents = new ArrayList<MediaItem>(((MediaFeed) App
                .getGlobal("mediafeed")).getMediaSets());
        // Bring the titlebar to the front
        LinearLayout ll = (LinearLayout) findViewById(R.id.ShadowTitleBarMap);
        ll.bringToFront();

        final MapView mapView = (MapView) findViewById(R.id.mapview);
        List<Overlay> listOfOverlays = mapView.getOverlays();

        // Cleared so this overlay is the only one on the map.
        listOfOverlays.clear();

        mItemizedOverlay = new MapOverlay(getResources().getDrawable(
                R.drawable.marker_festivals_parades), this, liveEvents);
        listOfOverlays.add(mItemizedOverlay);

        ImageButton relocateButton = (ImageButton) findViewById(R.id.button_location_flat_normal);
        relocateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mItemizedOverlay.panToLocation(true);
            }
        });

        // Calculate map center when user stops panning
        mapView.setOnTouchListener(new View.OnTouchListener() {
            // Set by any move event and cleared on the next up event, so a tap with no movement is
            // never treated as a pan.
            private boolean userIsPanning = false;

            public boolean onTouch(View v, MotionEvent e) {
                int actionId = e.getAction();
                if (actionId == MotionEvent.ACTION_UP && userIsPanning) {
                    userIsPanning = false;
                    if (mMapCenter == null) {
                        mMapCenter = mapView.getMapCenter();
                    } else if (mapView.getZoomLevel() >= QUERY_MAX_ZOOM_LEVEL) {
                        // Example: moving the center from longitude 0 to 0.05 degrees on the
                        // equator is about 5.56 km, above the 5 km threshold, so the location
                        // updates.
                        if (calculateDistance(mMapCenter, mapView.getMapCenter()) > DISTANCE_CHANGE_KM) {
                            mMapCenter = mapView.getMapCenter();
                            // Stored as microdegree integers in string form; a latitude of 37.5
                            // degrees is saved as "37500000".
                            PersistentGlobals.setPersistentGlobal("latitude",
                                    Integer.toString(mMapCenter
                                            .getLatitudeE6()));
                            PersistentGlobals.setPersistentGlobal("longitude",
                                    Integer.toString(mMapCenter
                                            .getLongitudeE6()));
                            LocationHandler lh = LocationHandler.
                                    get(LiveShareMapActivity.this);
                            Location l = new Location("manual");
                            // Microdegrees are divided by 1E6 to get the decimal degrees that
                            // Location expects.
                            l.setLatitude(mMapCenter.getLatitudeE6() / 1E6);
                            l.setLongitude(mMapCenter.getLongitudeE6() / 1E6);
                            lh.setManualLocation(l);
                        }
                    }
                } else if (actionId == MotionEvent.ACTION_MOVE) {
                    userIsPanning = true;
                }

                // The event is always passed on to the map view, so panning and zooming keep
                // working, and its result is returned.
                return mapView.onTouchEvent(e);
            }
        });
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Computes the distance between two points in WGS84
     *
     * @param startP
     * @param endP
     * @return distance in KM, or 0 if either point is null
     */
    public static double calculateDistance(GeoPoint startP, GeoPoint endP) {
        // Uses the haversine formula. A null point gives 0, which never passes the distance
        // threshold.
        if ((startP == null) || (endP == null)) {
            return 0;
        }

        double lat1 = startP.getLatitudeE6() / 1E6;
        double lat2 = endP.getLatitudeE6() / 1E6;
        double lon1 = startP.getLongitudeE6() / 1E6;
        double lon2 = endP.getLongitudeE6() / 1E6;

        // The latitude and longitude differences in radians.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians; for two points one degree of latitude apart on one
        // meridian, c is about 0.017453 and the result about 111.19 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return EARTH_RADIUS_KM * c;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay is reset every time the screen comes back to the foreground.
        mItemizedOverlay.Reset();
    }

    @Override
    protected void onDestroy() {
        // The overlay listens to the list's feed, which outlives this screen.
        mItemizedOverlay.shutdown();
        super.onDestroy();
    }
}
