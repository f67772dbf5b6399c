package com.velrerio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.LocationHandler;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;
import com.velrerio.network.Schema;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Map overlay of event markers. It also listens to the shared MediaFeed so the markers are rebuilt
 * whenever the feed changes.
 */
public class MapOverlay extends ItemizedOverlay<MapOverlayItem> implements MediaFeed.Listener {

    private static final int INVALID_POPUP_INDEX = -1;

    private static final String TAG = "MapOverlay";

    private ArrayList<MapOverlayItem> mOverlays = new ArrayList<MapOverlayItem>();

    private ViewGroup mMapParent = null;

    private MapView mMapView = null;

    private Context mContext;

    private MediaFeed mMediaFeed;

    private boolean mShowPopup = false;

    /**
     * Holds INVALID_POPUP_INDEX whenever mShowPopup is false. draw and the popup click handler use
     * it to index mOverlays, so it is valid only while the popup is shown.
     */
    private int mPopupIndex = INVALID_POPUP_INDEX;

    private View mPopupView;

    private int mMarkerHeight;

    private View mLocationPoint;

    private static Bitmap PLACEHOLDER; // placeholder bitmap to be used when
                                       // decoding thumbnail

    private HashSet<Long> mOverlayItemSet;

    // Zoom level used when panning the map to a location.
    private static final int DEFAULT_ZOOM_LEVEL = 14;

    /*
     * Constructor that only sets up the default marker.
     */
    public MapOverlay(Drawable marker) {
        super(boundCenterBottom(marker));
    }

    public MapOverlay(Drawable marker, Context context) {
        super(boundCenterBottom(marker));
        mContext = context;
        mMarkerHeight = marker.getIntrinsicHeight();
        if (mMapView == null) {
            mMapView = (MapView) (((Activity) mContext).findViewById(R.id.mapview));
        }
        mMapParent = (ViewGroup) mMapView.getParent();
        Reset();
    }

    public MapOverlay(Drawable marker, Context context, ArrayList<MediaItem> event) {
        super(boundCenterBottom(marker));
        mContext = context;
        // register as a media feed listener here
        mMediaFeed = ((MediaFeed) App.getGlobal("mediafeed"));
        if (mMediaFeed != null) {
            mMediaFeed.addListener(this);
        }
        mOverlayItemSet = new HashSet<Long>();
        // init bitmap instances
        Resources res = context.getResources();
        // PLACEHOLDER is static, so each construction through this path replaces it for every
        // instance.
        PLACEHOLDER = BitmapFactory.decodeResource(res, R.drawable.placeholder);

        mMarkerHeight = marker.getIntrinsicHeight();
        if (mMapView == null) {
            mMapView = (MapView) (((Activity) mContext).findViewById(R.id.mapview));
        }
        // Show an indicator at the current physical location, if known
        LocationHandler lh = LocationHandler.get(mContext);
        Location location = lh.getCurrentLocation();
        if (location != null) {
            // GeoPoint takes microdegrees, and the cast truncates toward zero: 37.4219 becomes
            // 37421900.
            int latitude = (int) (location.getLatitude() * 1E6);
            int longitude = (int) (location.getLongitude() * 1E6);
            GeoPoint point = new GeoPoint(latitude, longitude);
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            mLocationPoint = inflater.inflate(R.layout.location_indicator, mMapParent, false);
            if (mLocationPoint != null) {
                MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, point, 0, 0, Gravity.CENTER);
                // MODE_MAP ties the indicator to the geo point, so it moves with the map when it
                // pans.
                params.mode = MapView.LayoutParams.MODE_MAP;
                mLocationPoint.setLayoutParams(params);
                mMapView.addView(mLocationPoint);
            }
        }
        setupOverlayItems(event);
        panToLocation(false);
    }

    public void panToLocation(boolean currentPhysicalLocation) {
        // This location might be different from the location of the map going up.
        LocationHandler lh = LocationHandler.get(mContext);
        MapController mc = mMapView.getController();
        // true pans to the physical location and false to the map location. A null location leaves
        // the map unchanged.
        Location location = currentPhysicalLocation ? lh.getCurrentLocation() : lh.getMapLocation();
        if (location != null) {
            int latitude = (int) (location.getLatitude() * 1E6);
            int longitude = (int) (location.getLongitude() * 1E6);
            GeoPoint mylocation = new GeoPoint(latitude, longitude);
            mc.animateTo(mylocation);
            mc.setZoom(DEFAULT_ZOOM_LEVEL);
        } // TODO we don't check if we are out of range.
    }

    /*
     * populate the items into memory for the current MapOverlay instance
     */
    private void setupOverlayItems(ArrayList<? extends MediaItem> event) {
        clearOverlayItems();
        if (event != null) {
            long millisecondsPerDay = 86400000;
            long END_PERIOD_MS;
            long START_PERIOD_MS;
            // This is not too expensive and we only do it once before we start
            // the loop
            START_PERIOD_MS = (System.currentTimeMillis() / millisecondsPerDay)
                    * millisecondsPerDay;
            END_PERIOD_MS = START_PERIOD_MS + (2 * millisecondsPerDay);
            // Walks the list backwards. Since the first item seen for an eventid wins, a duplicate
            // nearer the end of the list takes priority.
            for (int i = event.size() - 1; i >= 0; i--) {
                MediaItem item = event.get(i);
                // Items without an Event property get no marker.
                Schema.Event e = (Schema.Event) item.mProperties.get(Schema.Event.class);
                if (e != null) {
                    // A zero end time is taken to mean one day after the start. This writes into
                    // the event object itself, so other holders see the new value.
                    if (e.enddatetime == 0) {
                        e.enddatetime = e.startdatetime + millisecondsPerDay;
                    }
                    // Personal streams are always shown. Other events must overlap the START..END
                    // window or start inside it.
                    if (e != null
                            && (e.isPersonalStream()
                                    || (e.startdatetime <= END_PERIOD_MS && e.enddatetime >= START_PERIOD_MS) || (e.startdatetime >= START_PERIOD_MS && e.startdatetime <= END_PERIOD_MS))) {
                        // clearOverlayItems empties mOverlayItemSet first, so only a duplicate
                        // within this list is skipped here.
                        if (!mOverlayItemSet.contains(e.eventid)) {
                            GeoPoint point = new GeoPoint((int) (e.latitude * 1E6),
                                    (int) (e.longitude * 1E6));
                            Log.d(TAG, "Event names: " + e.name);
                            mOverlayItemSet.add(e.eventid);
                            // Determine what image to use for the current item.
                            Drawable marker = null;
                            if (e.isPersonalStream()) {
                                marker = mContext.getResources().getDrawable(R.drawable.marker_user);
                            } else {
                                // Types without their own marker fall through to the music marker.
                                switch (e.type) {
                                    case Schema.Event.EVENT_TYPE_FILM:
                                        marker = mContext.getResources().getDrawable(
                                                R.drawable.marker_movies_film);
                                        break;
                                    case Schema.Event.EVENT_TYPE_NIGHTLIFE:
                                        marker = mContext.getResources().getDrawable(
                                                R.drawable.marker_singles_social);
                                        break;
                                    case Schema.Event.EVENT_TYPE_MUSIC:
                                        marker = mContext.getResources().getDrawable(
                                                R.drawable.marker_music);
                                        break;
                                    case Schema.Event.EVENT_TYPE_SPORTS:
                                        marker = mContext.getResources().getDrawable(
                                                R.drawable.marker_sports);
                                        break;
                                    case Schema.Event.EVENT_TYPE_FESTIVALS:
                                        marker = mContext.getResources().getDrawable(
                                                R.drawable.marker_festivals_parades);
                                        break;
                                    default:
                                        // default behaviour here is to give the
                                        // image to anything that we can't
                                        // handle.
                                        marker = mContext.getResources().getDrawable(
                                                R.drawable.marker_music);
                                        break;
                                }
                            }
                            // MapOverlayItem resets the marker bounds so its bottom center sits on
                            // the point.
                            MapOverlayItem overlayitem = new MapOverlayItem(point, e, marker);
                            addOverlay(overlayitem);
                        }
                    }
                }
            }

            Log.d(TAG, "Number of items so far: " + mOverlayItemSet.size());

            // populate must run after mOverlays changes and before the next draw, because
            // ItemizedOverlay builds its items from size() and createItem().
            populate(); // creates overlay items
            mMapView.invalidate(); // forces a redraw
        }
    }

    /**
     * Resets state of the MapOverlay such as closing popups and clearing state
     * for the last focus event, and drops the markers so they are rebuilt.
     */
    private void clearOverlayItems() {
        // Drops the focused index before the items are rebuilt.
        setLastFocusedIndex(-1);
        mOverlays.clear();
        mOverlayItemSet.clear();
        mShowPopup = false;
        mPopupIndex = INVALID_POPUP_INDEX;
        if (mPopupView != null) {
            mMapView.removeView(mPopupView);
        }
    }

    /**
     * Completely resets state for the overlay: closes the popup and inflates
     * a fresh popup view. See also {@link #clearOverlayItems()}.
     */
    public void Reset() {
        mShowPopup = false;
        mPopupIndex = INVALID_POPUP_INDEX;
        if (mPopupView != null) {
            mMapView.removeView(mPopupView);
        }
        // Passing mMapParent with false gives the view layout params without attaching it.
        // displayPopup adds it to the map.
        mPopupView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.popup_panel,
                mMapParent, false);
        mPopupView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // when user taps on the popup, launch a gallery view
                final MapOverlayItem overlayItem = mOverlays.get(mPopupIndex);
                Schema.Event e = overlayItem.getEvent();
                hidePopup(); // Remove popup panel from view

                // A personal stream tapped without a valid session only closes the popup.
                if (!SessionManager.isSessionValid() && e.isPersonalStream()) {
                    // do nothing here cuz the selected item is a personal
                    // stream and we are not signed in
                } else {
                    // transition from grid view
                    ActivityLauncher.startGalleryActivity(mContext, e);
                }
            }
        });
    }

    // =================================================================
    // Start methods overriden from ItemizedOverlay
    // =================================================================
    @Override
    protected MapOverlayItem createItem(int i) {
        // populate calls this once for each index below size().
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    public void addOverlay(MapOverlayItem overlayitem) {
        mOverlays.add(overlayitem);
    }

    public void populateOverlay() {
        populate();
    }

    @Override
    public void draw(Canvas canvas, MapView view, boolean shadow) {
        super.draw(canvas, view, shadow);

        // Align the popup so that it points to the lat/lng of the overlay item
        // rather than the center of the item.
        if (mShowPopup && !shadow) {
            final OverlayItem item = mOverlays.get(mPopupIndex);
            GeoPoint geoPoint = item.getPoint();
            MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    geoPoint, 0, -mMarkerHeight,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.mode = MapView.LayoutParams.MODE_MAP;
            mPopupView.setLayoutParams(params);
        }
    }

    /**
     * GUI for handling taps on the overlay items. Should show a popup overlay
     * with some details about the events being hosted tied to the underlying
     * OverlayItem.
     */
    @Override
    protected boolean onTap(int index) {
        // Returning true consumes the tap so the map does not handle it.
        displayPopup(index);
        return true;
    }

    /**
     * Hides the popup when a touch starts, then lets the overlay handle the
     * event on the map view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView view) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Take down the info window if it is being shown
                if (mShowPopup) {
                    hidePopup();
                }
                break;
        }
        return super.onTouchEvent(event, mMapView);
    }

    /**
     * Removes the popup from the map if it is being shown.
     */
    public void hidePopup() {
        // The guard makes repeated calls harmless and keeps removeView from running when nothing
        // was added.
        if (mShowPopup) {
            mShowPopup = false;
            mPopupIndex = INVALID_POPUP_INDEX;
            mMapView.removeView(mPopupView);
        }
    }

    void displayPopup(int index) {
        MapController mc = mMapView.getController();
        MapOverlayItem item = mOverlays.get(index);
        if (item != null) {
            Schema.Event e = item.getEvent();
            GeoPoint point = item.getPoint();

            mc.animateTo(point);

            // TODO: Popup visual is always the same for an OverlayItem, cache the View.
            ((TextView) mPopupView.findViewById(R.id.popupEventName)).setText(item.getTitle());
            ((TextView) mPopupView.findViewById(R.id.popupEventLocation)).setText(item.getSnippet());

            // adjust popup tail
            ImageView tail = (ImageView) mPopupView.findViewById(R.id.popupTail);
            // 15 dp in pixels; density 1.5 gives 22. The negative top margin moves the tail up by
            // that amount.
            int offset = (int) (PixelDensity.PIXEL_DENSITY * 15.0f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, -offset, 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            tail.setLayoutParams(params);

            ImageView image = (ImageView) mPopupView.findViewById(R.id.popupEventThumbnail);
            // The placeholder shows until the asynchronous decode replaces it.
            image.setImageBitmap(PLACEHOLDER);
            // load bitmap asyncly
            Core.getImageDecoder().decodeImage(image, e.imageurl);

            // Align the popup so that it points to the lat/lng of the overlay
            // item
            // rather than the center of the item.
            MapView.LayoutParams params2 = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    point, 0, -mMarkerHeight,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params2.mode = MapView.LayoutParams.MODE_MAP;

            // A view that already has a parent cannot be added again, so switching from one item
            // to another removes it first.
            if (mShowPopup) {
                mMapView.removeView(mPopupView);
            }
            mMapView.addView(mPopupView, params2);
            mShowPopup = true;
            mPopupIndex = index;
        }
    }

    // =================================================================
    // End:methods overriden from ItemizedOverlay
    // =================================================================

    // =================================================================
    // Start of MediaFeed listener methods
    // =================================================================
    public void onFeedChanged(MediaFeed feed, boolean dataChanged) {
        // Snapshots the sets on the calling thread. The rebuild is posted to the main thread
        // because it touches views.
        final ArrayList<MediaSet> newItems = (ArrayList<MediaSet>) feed.getMediaSets().clone();
        Core.getMainThreadHandler().post(new Runnable() {
            public void run() {
                setupOverlayItems(newItems);
            };
        });
    }

    /**
     * Nothing to do before a change; onFeedChanged does the work.
     */
    public void onFeedAboutToChange(MediaFeed feed) {
    }

    /**
     * Stops listening to the shared MediaFeed, which outlives the map; called when the map goes.
     */
    public void shutdown() {
        if (mMediaFeed != null) {
            mMediaFeed.removeListener(this);
        }
    }
}
