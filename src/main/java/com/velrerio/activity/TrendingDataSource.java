/*
 * Drives a single trending row of thumbnails for public events near the device. loadMediaSets
 * registers the row's media set once, fetches public events for the current location, publishes
 * them as the app global "PublicStreamListKey" and keeps their ids as a comma-separated string.
 * The first createView call starts a poller that fetches recent items for those ids, swaps them
 * into mItems and clears mPopulated; populateView then hands them to the thumb strip once per
 * poll. The poll group name ties pausing, resuming and shutdown to that poller.
 */
package com.velrerio.activity;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.PollManager;
import com.velrerio.data.DiskCache;
import com.velrerio.data.LocationHandler;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.utils.ViewUtils;
import com.velrerio.views.ThumbStrip;
import com.velrerio.views.shared.ItemThumbnail;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * TrendingDataSource encapsulates the "For Now" row showing the public events
 * at the user's location, and the requisite polling for their latest items.
 *
 */
public class TrendingDataSource implements DataSource, DataSourceAdapter.ViewBuilder {

    private static final String TAG = "TrendingDataSource";
    private static final int DESIRED_TRENDING_PREVIEWS = 23;

    /**
     * Media set id used to find this row in the feed; the set is added only when that lookup
     * returns null.
     */
    public static final long TRENDING_PHOTOS = (1L << 61) + 1;

    private final Context mContext;

    /**
     * Inflated once in the constructor and returned by every createView call.
     */
    private View mTrendingRowView;
    private ThumbStrip mThumbStrip;
    private ArrayList<Schema.ActivityItem> mItems = new ArrayList<Schema.ActivityItem>();
    /**
     * Comma-separated ids of the last loaded events; while blank, each poll does nothing.
     */
    private String mEventList = "";
    private LocationHandler.LocationObserver mLocationObserver = null;
    private BaseAdapter mAdapter = null;
    private boolean mAddedDataSource = false;
    /**
     * True once the current mItems have been given to the thumb strip; each poll resets it.
     */
    private boolean mPopulated = false;

    public TrendingDataSource(Context context, LocationHandler.LocationObserver locationObserver) {
        mContext = context;
        mLocationObserver = locationObserver;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTrendingRowView = inflater.inflate(R.layout.trendingrow, null);
        mThumbStrip = (ThumbStrip) mTrendingRowView.findViewById(R.id.trendingrow_thumbstrip);
        // Thumb clicks are forwarded to the hosting list activity.
        if (context instanceof PrivateEventListActivity) {
            // The clicked thumbnail is passed as the row view, with position 0 and id 0.
            mThumbStrip.setThumbClickListener(new ThumbStrip.OnThumbClickListener() {
                @Override
                public void onThumbClick(ItemThumbnail thumb) {
                    final PrivateEventListActivity peListActivity = (PrivateEventListActivity) context;
                    peListActivity.onListItemClick(peListActivity.getListView(), thumb, 0, 0L);
                }
            });
        }
    }

    @Override
    public String[] getDatabaseUris() {
        return new String[] { "trending" };
    }

    @Override
    public DiskCache getThumbnailCache() {
        // This provider has no thumbnail cache.
        return null;
    }

    @Override
    public void loadItemsForSet(MediaFeed mediaFeed, MediaSet set, int startIndex, int count) {
    }

    @Override
    public void loadMediaSets(MediaFeed mediaFeed, int startIndex, int count) {
        // Looking the set up first keeps repeated loads and refreshes from adding it twice.
        final MediaSet mediaSet = mediaFeed.getMediaSet(TRENDING_PHOTOS);
        final boolean alreadyAdded = (mediaSet != null);
        if (!alreadyAdded) {
            mediaFeed.addMediaSet(TRENDING_PHOTOS, this);
        }
        // The location lookup and the server request both run on the calling thread before the id
        // list is rebuilt.
        final Location loc = LocationHandler.getLocation(mContext, mLocationObserver);
        ArrayList<Schema.Event> result = LiveShareServerAdapter.getPublicEvents(mContext,
                loc.getLatitude(), loc.getLongitude(), System.currentTimeMillis());

        App.setGlobal("PublicStreamListKey", result);

        Log.d(TAG, "loadMediaSets: event count: " + result.size());
        // Replacing the id list here changes what the next poll asks for without restarting the
        // poller.
        mEventList = generateEventIDsCSV(result);
    }

    @Override
    public boolean performOperation(int operation, ArrayList<MediaBucket> mediaBuckets,
            Object extras) {
        return false;
    }

    @Override
    public void refresh(MediaFeed mediaFeed, String[] databaseUris) {
        // loadMediaSets does not use its start index or count, so 0 and 0 only satisfy the
        // signature.
        loadMediaSets(mediaFeed, 0, 0);
    }

    @Override
    public void shutdown() {
        PollManager.removeRunnableByGroup("GetTrendingPhotos");
    }

    // Begin polling only after we start building views.
    @Override
    public View createView(Context context, BaseAdapter adapter, MediaItem item) {
        // Stored before polling starts, so the first poll always has an adapter to notify.
        mAdapter = adapter;
        if (!mAddedDataSource) {
            // mAddedDataSource limits this to one registration even though createView runs for
            // every binding; 15000L is passed with the group name that pause, resume and shutdown
            // use.
            PollManager.addRunnable(mTrendingPhotosPollingThread, 15000L, "GetTrendingPhotos");
            mAddedDataSource = true;
        }
        return mTrendingRowView;
    }

    @Override
    public void populateView(Context context, View v, MediaItem item) {
        // Hands freshly polled items to the thumb strip once per poll. The poller swaps mItems, so
        // both lock the data source instead.
        synchronized (this) {
            if (!mPopulated) {
                // A null or empty poll result leaves mPopulated false, so the strip is not updated
                // until a later poll brings items.
                if (mItems != null && mItems.size() > 0) {
                    mThumbStrip.setItems(mItems);
                    mPopulated = true;
                }
            }
        }
    }

    @Override
    public void pauseDataSources(boolean pauseDataSources) {
        if (pauseDataSources) {
            pause();
        } else {
            resume();
        }
    }

    @Override
    public void pause() {
        PollManager.pauseRunnableByGroup("GetTrendingPhotos");
    }

    @Override
    public void resume() {
        PollManager.unpauseRunnableByGroup("GetTrendingPhotos");
    }

    private String generateEventIDsCSV(ArrayList<Schema.Event> pending) {
        final StringBuilder eventsList = new StringBuilder();
        for (Schema.Event e : pending) {
            // Example: ids 4, 9 and 15 build "4,9,15," and the trailing comma is then removed; no
            // events give an empty string.
            eventsList.append(e.eventid).append(",");
        }
        if (eventsList.length() > 0) {
            eventsList.deleteCharAt(eventsList.length() - 1);
        }
        return eventsList.toString();
    }

    private final Runnable mTrendingPhotosPollingThread = new Runnable() {

        // Query the server for the latest items of the current public events.
        @Override
        public void run() {
            // Skips the request until loadMediaSets has produced at least one event id.
            if (!StringUtils.isBlank(mEventList)) {
                // The request runs outside the lock; only the swap below is synchronized, on the
                // same monitor that populateView uses.
                final ArrayList<Schema.ActivityItem> items = LiveShareServerAdapter.getItemsForEvent(
                        mContext, mEventList, 0, DESIRED_TRENDING_PREVIEWS, true);
                synchronized (TrendingDataSource.this) {
                    mItems.clear();
                    mItems = items;
                    // Clearing the flag lets the next populateView push the new list to the thumb
                    // strip.
                    mPopulated = false;
                }
                // Notifies the adapter stored by createView so the row can be rebound with the new
                // items.
                ViewUtils.safeNotifyDataSetChanged(mAdapter);
            }
        }
    };
}
