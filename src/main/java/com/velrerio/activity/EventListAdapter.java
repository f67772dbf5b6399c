/*
 * Supplies events to a MediaFeed and builds the list rows that show them. loadMediaSets fetches
 * events for the current ListMode, from a search, from public events near the device's location,
 * or from getHome, and addItemsToFeed turns each into a MediaSet keyed by eventid with the
 * Schema.Event stored in its properties. createView and populateView then read that event back to
 * fill a row's title, address, city, time and up to four preview thumbnails. In private mode a
 * runnable also runs through PollManager under the group "EventRefresh", paging older events or
 * fetching newer ones with the mUpdatedMin and mUpdatedMax bounds; refresh, shutdown, pause and
 * resume manage that group.
 */
package com.velrerio.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Process;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.PollManager;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.DiskCache;
import com.velrerio.data.LocationHandler;
import com.velrerio.media.DataSource;
import com.velrerio.media.IndexRange;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.views.shared.ItemThumbnail;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class EventListAdapter implements DataSourceAdapter.ViewBuilder, DataSource {
    private static final String TAG = "PrivateEventListAdapter";
    private final Context mContext;
    private ListMode mListMode;
    private LocationHandler.LocationObserver mLocationObserver;
    private boolean mDoneWithPagination;
    private String mSearchTerms = "";
    /**
     * Must equal the length of mPreviewResIds, since createView indexes that array for each of the
     * PREVIEW_COUNT thumbnails.
     */
    private static final int PREVIEW_COUNT = 4;
    private final int[] mPreviewResIds = new int[] {
            R.id.eventpreview1, R.id.eventpreview2, R.id.eventpreview3, R.id.eventpreview4
    };
    /**
     * Keeps the private-list runnable from being registered with PollManager more than once;
     * refresh and shutdown reset it so the next private load registers again.
     */
    private boolean mPollingStarted = false;
    /**
     * Passed to PollManager.addRunnable as the period of the private-list refresh.
     */
    private static final int MYSTREAMS_REFRESH_PERIOD = 10000;
    /**
     * Bounds sent to getHome by the polling runnable: mUpdatedMin when asking for newer events,
     * mUpdatedMax when paging older ones.
     */
    private long mUpdatedMin;
    private long mUpdatedMax;
    private static final long EVERGREEN_EVENT_PERIOD = 24 * 60 * 60 * 1000; // 1
                                                                            // day
                                                                            // in
                                                                            // milliseconds

    public static class FBEventCache {
        public long eventid;
        public long fbEvent;
    }

    public enum ListMode {
        EVENTLIST_PRIVATE, EVENTLIST_PUBLIC, EVENTLIST_SEARCH
    }

    /**
     * Leaves mLocationObserver null; it is only read by the public-mode load.
     */
    public EventListAdapter(Context context, ListMode listMode) {
        mContext = context;
        mListMode = listMode;
    }

    public EventListAdapter(Context context, LocationHandler.LocationObserver locationObserver, ListMode listMode) {
        mContext = context;
        mLocationObserver = locationObserver;
        mListMode = listMode;
    }

    /**
     * Defaults to the private list.
     */
    public EventListAdapter(Context context, LocationHandler.LocationObserver locationObserver) {
        this(context, locationObserver, ListMode.EVENTLIST_PRIVATE);
    }

    @Override
    public View createView(Context context, BaseAdapter adapter, MediaItem item) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder views = new ViewHolder();
        View convertView = inflater.inflate(R.layout.row, null);
        views.eventPreview = new ItemThumbnail[PREVIEW_COUNT];
        for (int i = 0; i < PREVIEW_COUNT; i++) {
            views.eventPreview[i] = (ItemThumbnail) convertView.findViewById(mPreviewResIds[i]);
        }
        views.title = (TextView) (convertView.findViewById(R.id.eventname));
        views.when = (TextView) (convertView.findViewById(R.id.eventwhen));
        views.address = (TextView) (convertView.findViewById(R.id.eventaddress));
        views.city = (TextView) (convertView.findViewById(R.id.eventcity));
        convertView.setTag(views);
        return convertView;
    }

    private final class ViewHolder {
        ItemThumbnail[] eventPreview;
        TextView title;
        TextView when;
        TextView address;
        TextView city;
    }

    @Override
    public void populateView(Context context, View view, MediaItem item) {
        try {
            ViewHolder views = (ViewHolder) view.getTag();
            // The event was stored under Schema.Event.class by addItemsToFeed; if a set carries
            // none, the exception is caught below and the row keeps whatever it showed before.
            Schema.Event event = (Schema.Event) (item.mProperties.get(Schema.Event.class));
            if (StringUtils.isBlank(event.name)) {
                views.title.setText(context.getString(R.string.stream_notitle));
                views.title.setTypeface(null, Typeface.BOLD_ITALIC);
            } else {
                views.title.setText(event.name);
                views.title.setTypeface(null, Typeface.BOLD);
            }
            // personal stream, don't use these fields.
            if (event.isPersonalStream()) {
                views.address.setVisibility(View.GONE);
                views.city.setVisibility(View.GONE);
                views.when.setVisibility(View.GONE);
            } else {
                if (StringUtils.isNotBlank(event.address)) {
                    views.address.setText(event.address);
                    views.address.setVisibility(View.VISIBLE);
                } else {
                    views.address.setVisibility(View.GONE);
                }
                if (StringUtils.isNotBlank(event.city)) {
                    views.city.setText(event.city);
                    views.city.setVisibility(View.VISIBLE);
                } else {
                    views.city.setVisibility(View.GONE);
                }
                if (!event.evergreen) {
                    // Shows only the start time, as hour, minutes and AM/PM marker; evergreen
                    // events, which span days, hide this field instead.
                    String whenWhere = DateFormat.format("h:mmaa", new Date(event.startdatetime)).toString();
                    views.when.setText(whenWhere);
                    views.when.setVisibility(View.VISIBLE);
                } else {
                    views.when.setVisibility(View.GONE);
                }
            }
            // Each thumbnail gets preview i or null, so an event with two previews clears the
            // third and fourth slots.
            for (int i = 0; i < PREVIEW_COUNT; ++i) {
                views.eventPreview[i].setItem((event.previews != null && i < event.previews.size()) ? event.previews.get(i)
                        : null);
            }
        } catch (Exception e) {
            // Nothing to do.
            return;
        }
    }

    /**
     * Afterwards mUpdatedMin holds the newest updatedatetime seen since the load and mUpdatedMax
     * the oldest; times 5, 9 and 7 give min 9 and max 5, and a later page of 3 and 4 leaves min 9
     * and gives max 3. Null or empty input leaves both as they are.
     */
    void updateTimestamps(ArrayList<Schema.Event> events) {
        /* Update home event timestamp */
        if (events == null || events.isEmpty()) {
            return;
        } else {
            // loadMediaSets starts both at 0; an older page must not move mUpdatedMin back.
            mUpdatedMax = (mUpdatedMax == 0) ? Long.MAX_VALUE : mUpdatedMax;
            for (int i = 0, count = events.size(); i < count; ++i) {
                final Schema.Event event = events.get(i);
                if (event.updatedatetime > mUpdatedMin) {
                    mUpdatedMin = event.updatedatetime;
                }
                if (event.updatedatetime < mUpdatedMax) {
                    mUpdatedMax = event.updatedatetime;
                }
            }
        }
    }

    @Override
    public void loadItemsForSet(MediaFeed mediaFeed, MediaSet set, int startIndex, int endIndex) {
        // Only loads counts: when a set has nothing loaded it asks the set to update its expected
        // item count, and loads no items here.
        if (set.mNumItemsLoaded <= 0) {
            set.updateNumExpectedItems();
        }
    }

    @Override
    public void loadMediaSets(final MediaFeed feed, int startIndex, int endIndex) {
        // If this is the first time we are loading data into feed, raise the
        // thread priority.
        if (feed.getMediaSets().size() == 0) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        }
        // Resets both bounds so updateTimestamps starts over for this load.
        mUpdatedMax = mUpdatedMin = 0;
        // Clear out existing sets, we shall re-add all the sets again.
        ArrayList<Schema.Event> result = null;
        try {
            switch (mListMode) {
                case EVENTLIST_SEARCH: {
                    // With no search terms result stays null, so the feed is cleared below and
                    // nothing is added.
                    if (mSearchTerms != null && mSearchTerms.length() > 0) {
                        result = LiveShareServerAdapter.getEventSearchResults(mContext, mSearchTerms, false);
                    }
                    break;
                }
                case EVENTLIST_PUBLIC: {
                    // Public results are also published under the global key
                    // "PublicStreamListKey".
                    Location l = LocationHandler.getLocation(mContext, mLocationObserver);
                    result = LiveShareServerAdapter.getPublicEvents(mContext, l.getLatitude(), l.getLongitude(),
                            System.currentTimeMillis());
                    App.setGlobal("PublicStreamListKey", result);
                    break;
                }
                case EVENTLIST_PRIVATE: {
                    // Only refresh the items that are visible, if there are any
                    // streams that
                    // are not visible, then pass in a 0 updateMax
                    result = new ArrayList<Schema.Event>();
                    App.setGlobal("MyStreamListKey", result);

                    final Runnable myStreamsRunnable = new Runnable() {
                        public void run() {
                            // Does nothing while the session is invalid, so a poll waits for the
                            // next period.
                            if (!SessionManager.isSessionValid(true)) {
                                return;
                            }
                            IndexRange bufferedRange = feed.getBufferedRange();
                            int currentNumMediaSets = feed.getNumSlots();
                            long updateMin = mUpdatedMin;
                            long updateMax = mUpdatedMax;
                            boolean paginating = false;
                            // When the buffered range has reached the last slot and pagination is
                            // not finished, send updateMin 0 with the oldest time seen to page
                            // further back; otherwise send updateMax 0 with the newest time seen.
                            // Example: 20 slots with a buffered end of 20 pages.
                            if (bufferedRange.end >= currentNumMediaSets && !mDoneWithPagination) {
                                updateMin = 0;
                                paginating = true;
                            } else {
                                updateMax = 0;
                            }
                            ArrayList<Schema.Event> homeEvents = LiveShareServerAdapter.getHome(mContext,
                                    updateMin, updateMax);
                            if (null == homeEvents) {
                                return;
                            }
                            // Runs before tombstones are split off, so unsubscribed events still
                            // move both bounds.
                            updateTimestamps(homeEvents);
                            // Separate out unsubscribed events (tombstones).
                            ArrayList<Schema.Event> tombstones = new ArrayList<Schema.Event>();
                            Iterator<Schema.Event> itr = homeEvents.iterator();
                            // Removal goes through the iterator so the list can shrink during the
                            // scan.
                            while (itr.hasNext()) {
                                Schema.Event event = itr.next();
                                if (event.subscribed == false) {
                                    itr.remove();
                                    tombstones.add(event);
                                }
                            }
                            boolean newData = addItemsToFeed(feed, homeEvents);
                            // Any tombstone counts as new data, so the listener is told even if no
                            // set was added or changed.
                            newData = (tombstones.size() > 0) ? true : newData;
                            if ((homeEvents.size() > 0) && newData) {
                                LiveShareServerAdapter.getMediaPreviewForEvents(mContext, homeEvents, PREVIEW_COUNT);
                            }
                            // Finish pagination when partial result is received
                            if (paginating && homeEvents.size() < 50) {
                                mDoneWithPagination = true;
                            }
                            // Remove tombstones
                            for (int i = 0; i < tombstones.size(); i++) {
                                Schema.Event event = tombstones.get(i);
                                MediaSet set = feed.getMediaSet(event.eventid);
                                if (set != null) {
                                    feed.removeMediaSet(set);
                                }
                            }

                            final ArrayList<Schema.Event> streamList = (ArrayList<Schema.Event>) App
                                    .getGlobal("MyStreamListKey");
                            if (streamList != null) {
                                Schema.Event event;
                                boolean event_found;
                                // Events are matched by eventid; an existing entry stays as it was
                                // and only unseen events are appended, in getHome order.
                                for (int i = 0; i < homeEvents.size(); ++i) {
                                    event_found = false;
                                    Schema.Event newEvent = homeEvents.get(i);
                                    for (int j = 0; j < streamList.size(); j++) {
                                        event = streamList.get(j);
                                        if (event.eventid == newEvent.eventid) {
                                            event_found = true;
                                            break;
                                        }

                                    }
                                    if (event_found == false) {
                                        // Append new events at the end of the
                                        // stream list.
                                        streamList.add(newEvent);
                                    }
                                }
                            }
                            // Refresh view if we have anything new or removed.
                            if (newData) {
                                // Called only when something was added, changed or removed.
                                feed.updateListener(true);
                            }
                        }
                    };
                    // Runs once on this thread, then is registered for periodic runs the first
                    // time only.
                    myStreamsRunnable.run();
                    if (!mPollingStarted) {
                        PollManager.addRunnable(myStreamsRunnable, MYSTREAMS_REFRESH_PERIOD, "EventRefresh");
                        mPollingStarted = true;
                    }
                    break;
                }
                default:
                    assert (false); // unknown state.
            }
            // Batch request for preview items for events so that it doesn't
            // happen one by one.
            if (result != null && result.size() > 0) {
                LiveShareServerAdapter.getMediaPreviewForEvents(mContext, result, PREVIEW_COUNT);
            }
            // Clears the sets owned by this source and re-adds the fetched events in sorted order.
            feed.removeAllMediaSets(this);
            addItemsToFeed(feed, result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception " + e.getMessage());
        }
        Log.d(TAG, "End of event process.");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Returns true once any event creates a set or has an updatedatetime differing from its cached
     * event. The flag is not reset per event, so after the first new or changed event every later
     * one also has its set fields rewritten. Example: events A new and B unchanged both get
     * rewritten; B alone would not.
     */
    private boolean addItemsToFeed(final MediaFeed feed, ArrayList<Schema.Event> events) {
        boolean retVal = false;
        if (events == null) {
            return false;
        }
        final long currentTime = System.currentTimeMillis();
        for (int i = 0; i < events.size(); i++) {
            final Schema.Event event = events.get(i);
            event.tag = new Long(event.eventid).toString();
            MediaSet set = feed.getMediaSet(event.eventid);
            // An event with no end gets one day after its start, so it spans exactly one day and
            // is not evergreen.
            if (event.enddatetime == 0) {
                event.enddatetime = event.startdatetime + EVERGREEN_EVENT_PERIOD;
            }
            // Example: an event running from day 1 to day 4, viewed on day 2, spans more than a
            // day and is in progress, so it is evergreen; the same event viewed on day 5 is not.
            if (!event.isPersonalStream() && event.enddatetime - event.startdatetime > EVERGREEN_EVENT_PERIOD
                    && (currentTime > event.startdatetime && currentTime < event.enddatetime)) {
                // personal streams are not evergreen
                event.evergreen = true;
            }
            // The sort key and the set's date are the start time, or the update time when no start
            // is set.
            long datetime = event.startdatetime;
            if (datetime == 0) {
                datetime = event.updatedatetime;
            }
            if (set == null) {
                set = feed.addMediaSetSorted(event.eventid, this, false, datetime);
                retVal = true;
            } else {
                Schema.Event cachedEvent = (Schema.Event) set.mProperties.get(Schema.Event.class);
                // A changed updatedatetime, or a set with no cached event, counts as changed data.
                if (cachedEvent == null || cachedEvent.updatedatetime != event.updatedatetime) {
                    retVal = true;
                }
            }
            if (retVal) {
                set.mDateTakenInMs = datetime;
                set.setNumExpectedItems(event.mediaitems);
                set.mProperties.put(Schema.Event.class, event);
            }
        }
        return retVal;
    }

    public void setSearchTerms(String searchTerms) {
        mSearchTerms = searchTerms;
    }

    @Override
    public boolean performOperation(int opCode, ArrayList<MediaBucket> targetList, Object extras) {
        return false;
    }

    @Override
    public String[] getDatabaseUris() {
        String uris[] = {
            "PartyEventListAdapter"
        };
        return uris;
    }

    @Override
    public DiskCache getThumbnailCache() {
        return null;
    }

    /**
     * Private mode drops its poll group and resets the flag, so the reload of slots 0 to 10
     * registers polling again.
     */
    @Override
    public void refresh(MediaFeed mediaFeed, String[] databases) {
        switch (mListMode) {
            case EVENTLIST_PRIVATE:
                PollManager.removeRunnableByGroup("EventRefresh");
                break;
            case EVENTLIST_PUBLIC:
            case EVENTLIST_SEARCH:
            default:
                break;
        }
        mPollingStarted = false;
        loadMediaSets(mediaFeed, 0, 10);

    }

    @Override
    public void shutdown() {
        // Private mode drops its poll group and resets the flag, so the next private load
        // registers polling again.
        if (mListMode == ListMode.EVENTLIST_PRIVATE) {
            PollManager.removeRunnableByGroup("EventRefresh");
        }
        mPollingStarted = false;
    }

    @Override
    public void pause() {
        // Only private mode has a poll group; the other modes ignore pause and resume.
        switch (mListMode) {
            case EVENTLIST_PRIVATE:
                PollManager.pauseRunnableByGroup("EventRefresh");
                break;
            case EVENTLIST_PUBLIC:
            case EVENTLIST_SEARCH:
            default:
                break;
        }
    }

    @Override
    public void resume() {
        switch (mListMode) {
            case EVENTLIST_PRIVATE:
                PollManager.unpauseRunnableByGroup("EventRefresh");
                break;
            case EVENTLIST_PUBLIC:
            case EVENTLIST_SEARCH:
            default:
                break;
        }
    }

    @Override
    public void pauseDataSources(boolean pause) {
        if (pause) {
            pause();
        } else {
            resume();
        }
    }
}
