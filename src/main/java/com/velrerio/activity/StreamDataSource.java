/*
 * Shows the photos of live-share events in a media feed: either the one selected event or every
 * featured event that has media. loadMediaSets makes one media set per event and gives it an empty
 * item list and a lookup by media id. loadItemsForSet then fills these from a disk cache, shows
 * them, and starts a poll that asks the server for changes. Each poll merges the reply with
 * syncData, saves up to 200 items back to the cache, and recomputes the per-event time bounds for
 * the next request. All polls share one PollManager group, so shutdown, pause and resume act on
 * them together.
 */
package com.velrerio.activity;

import android.content.Context;
import android.util.Log;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.core.shared.PollManager;
import com.velrerio.data.DiskCache;
import com.velrerio.data.ReflectiveDiskCache;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.network.Schema.ActivityItem;
import com.velrerio.network.Schema.ActivityItemCollection;
import com.velrerio.network.Schema.Event;
import com.velrerio.network.Schema.RequestedResolution;
import com.velrerio.utils.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class StreamDataSource implements DataSource {
  private static final String TAG = "StreamDataSource";

  /**
   * Static, so the thumbnail cache is shared by every instance.
   */
  private static final DiskCache sThumbnailCache = new DiskCache("party-thumbs-cache");
  /**
   * Holds one ActivityItemCollection per event id. writeToCache saves to it and loadFromCache
   * reads it.
   */
  private static final ReflectiveDiskCache sItemCache = new ReflectiveDiskCache("party-activity-items-cachev2",
      ActivityItemCollection.class);
  /**
   * Per event id. The first network poll after a cache load clears both item lists of that event
   * before merging.
   */
  private ConcurrentHashMap<Long, Boolean> mIsMediaLoadedFromCache = new ConcurrentHashMap<Long, Boolean>();
  private Schema.Event mSelectedEvent;
  /**
   * Per event id, the ordered activity items. syncData puts an item at the head when its update
   * time is newer than the current head.
   */
  private LongSparseArray<ArrayList<Schema.ActivityItem>> mItemTable = new LongSparseArray<ArrayList<Schema.ActivityItem>>();
  /**
   * Per event id, the same items keyed by media id. syncData finds the list slot with indexOf on
   * the object held here, so the list and this map must hold the same instances.
   */
  private LongSparseArray<LongSparseArray<Schema.ActivityItem>> mItemAccTable =
      new LongSparseArray<LongSparseArray<Schema.ActivityItem>>();

  private Context mContext;
  /**
   * Marks sets whose loading has begun, so later loadItemsForSet calls for that set only update
   * its range end.
   */
  private HashMap<MediaSet, Boolean> mInit = new HashMap<MediaSet, Boolean>();
  /**
   * Per event id, since each set's poll asks for its own page and bounds, on a poll thread of its
   * own.
   */
  private ConcurrentHashMap<Long, Integer> mRangeEnd = new ConcurrentHashMap<Long, Integer>();
  /**
   * Per event id, the newest updatedatetime seen; passed to getItemsForEvent as the update bound.
   */
  private ConcurrentHashMap<Long, Long> mUpdatedMin = new ConcurrentHashMap<Long, Long>();
  /**
   * Per event id, the oldest creationdatetime seen; passed to getItemsForEvent as the creation
   * bound.
   */
  private ConcurrentHashMap<Long, Long> mCreationMin = new ConcurrentHashMap<Long, Long>();

  public StreamDataSource(Context context) {
    mContext = context;
  }

  public String[] getDatabaseUris() {
    return null;
  }

  public DiskCache getThumbnailCache() {
    return sThumbnailCache;
  }

  /**
   * The suffixes are asked for in the order thumb, then screen, so suffix[0] is the thumbnail and
   * suffix[1] the screen size. Density above 1.0 picks the high-density pair. Content and
   * screennail share the screen URL. A missing user gives id 0, an empty caption and no inset
   * image. Location comes from the set, not the item. The source ActivityItem is stored in
   * mProperties so later polls can compare update times.
   */
  private MediaItem createAndInitMediaItem(MediaSet currSet, ActivityItem item) {

    RequestedResolution thumbResolution;
    if (PixelDensity.PIXEL_DENSITY > 1.0f) {
      thumbResolution = RequestedResolution.HIGH_DENSITY_THUMB;
    } else {
      thumbResolution = RequestedResolution.LOW_DENSITY_THUMB;
    }
    RequestedResolution screenResolution;
    if (PixelDensity.PIXEL_DENSITY > 1.0f) {
      screenResolution = RequestedResolution.HIGH_DENSITY_SCREEN;
    } else {
      screenResolution = RequestedResolution.LOW_DENSITY_SCREEN;
    }
    String[] suffix = item.getSuffix(new RequestedResolution[] {thumbResolution, screenResolution});

    MediaItem mediaItem = new MediaItem();
    mediaItem.mId = item.mediaid;
    mediaItem.mUserID = item.user != null ? item.user.userid : 0;
    mediaItem.mDateTakenInMs = item.creationdatetime;
    mediaItem.mCaption = (item.user != null ? item.user.firstname : "");
    mediaItem.mInsetImageUri = item.user != null ? item.user.imageurl : null;
    mediaItem.mDescription = null;
    mediaItem.mThumbnailUri = item.contentbaseurl + suffix[0];
    mediaItem.mContentUri = item.contentbaseurl + suffix[1];
    mediaItem.mScreennailUri = item.contentbaseurl + suffix[1];
    mediaItem.mLatitude = currSet.mLatitude;
    mediaItem.mLongitude = currSet.mLongitude;
    mediaItem.mRanking = item.ranking;
    mediaItem.mMyRanking = item.myranking;
    mediaItem.mCommentCount = item.commentcount;
    mediaItem.mProperties.put(ActivityItem.class, item);

    return mediaItem;
  }

  /**
   * The range end is recorded on every call; everything else runs only on the first call for a
   * set. That first call blocks until loadMediaSets has put the Event into the set's properties.
   * It then loads the cache, shows the items from start onward, schedules the poll and runs it
   * once.
   */
  @Override
  public void loadItemsForSet(final MediaFeed feed, final MediaSet parentSet, int start, int end) {
    mRangeEnd.put(parentSet.mId, end);
    if (mInit.get(parentSet) == null || !mInit.get(parentSet).booleanValue()) {
      mInit.put(parentSet, true);

      Event theEvent = null;
      // Checks every 100 ms. An interrupt is only printed, and the wait goes on.
      while (true) {
        theEvent = (Event) parentSet.mProperties.get(Event.class);
        if (theEvent != null) {
          break;
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      final Event event = theEvent;

      final ArrayList<ActivityItem> items = mItemTable.get(parentSet.mId);
      final LongSparseArray<ActivityItem> itemsAcc = mItemAccTable.get(parentSet.mId);

      // The flag is true only if the cache gave items. This makes updateTimestamps store 0 for
      // both bounds, and the first network poll empties the lists before merging.
      loadFromCache(event.eventid, items, itemsAcc);
      mIsMediaLoadedFromCache.put(event.eventid, items.size() > 0);
      Log.d(TAG, "Items loaded from cache: " + (items.size() > 0));

      updateTimestamps(event.eventid);

      // Skips items with no content URL, deleted items and items with myflag 1.
      for (int i = start; i < items.size(); i++) {
        ActivityItem item = items.get(i);
        if (item.contentbaseurl != null && !item.deleted && item.myflag != 1) {
          MediaItem mediaItem = createAndInitMediaItem(parentSet, item);
          feed.addItemToMediaSet(mediaItem, parentSet);
        }
      }
      parentSet.generateTitle(true);

      final int requestReqThreshold = 0;
      if (items.size() >= requestReqThreshold) {

        // mRunId starts at 5, so the first run with no expanded set goes to the network. After
        // that, skipped runs raise it from 0 back up to 5 before the next fetch.
        final Runnable r = new Runnable() {

          int mRunId = 5;

          @Override
          public void run() {
            // When a different set is expanded, this poll returns without advancing its counter.
            if (feed.getExpandedMediaSet() != null && feed.getExpandedMediaSet() != parentSet) {
              return;
            }
            // While no set is expanded, only every fifth poll hits the network
            if (!(feed.getExpandedMediaSet() == null && mRunId == 5 || feed.getExpandedMediaSet() == parentSet)) {
              mRunId++;
              return;
            }
            mRunId = 0;
            Log.d(TAG, "at 0");
            // A paused feed stops here, with the counter already reset to 0.
            if (feed.isPaused()) {
              return;
            }
            // The direct r.run() below also runs this, so the thread that called loadItemsForSet
            // gets background priority too.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            final int numItemsPerPage = 30;
            boolean realTimeAddition = false;
            int num_items_to_load = 0;
            // Asks for a page of 30 only while the set has fewer items than the last requested
            // range end. For example, end 60 with 45 loaded requests 30; end 45 with 45 loaded
            // requests 0.
            if (mRangeEnd.get(parentSet.mId) - parentSet.mNumItemsLoaded > 0) {
              num_items_to_load = numItemsPerPage;
            }
            Log.d(TAG, "numItemsToRequest " + num_items_to_load);
            // Only the backing lists are emptied. Media items already in the set stay, so
            // returning ids are treated as found below.
            if (mIsMediaLoadedFromCache.get(event.eventid)) {
              Log.d(TAG, "Cache cleared.");
              items.clear();
              itemsAcc.clear();
              mIsMediaLoadedFromCache.put(event.eventid, false);
            }

            ArrayList<Schema.ActivityItem> newItems =
                LiveShareServerAdapter.getItemsForEvent(mContext, String.valueOf(event.eventid),
                    mCreationMin.get(event.eventid), mUpdatedMin.get(event.eventid), num_items_to_load);
            Log.d(TAG, "Items loaded from network: " + newItems.size());

            // Updates the stored lists, the cache and the bounds before the set itself is changed.
            syncData(newItems, event.eventid);

            final int numItems = newItems.size();
            ArrayList<MediaItem> itemsPresent = parentSet.getItems();

            // Each reply item is matched by id against the set's current items with a linear scan.
            for (int i = 0; i < numItems; i++) {
              ActivityItem item = newItems.get(i);
              if (item.mediaid != 0 && item.mediaid != -1) { // Invalid
                                                             // media
                                                             // id ==
                                                             // 0
                long mediaItemID = item.mediaid;
                // loop
                // through
                // media
                // items
                boolean found = false;
                for (int j = 0; j < itemsPresent.size(); j++) {
                  if (itemsPresent.get(j).mId == mediaItemID) {
                    found = true;
                    break;
                  }
                }
                // An unknown id is added only if it is not deleted and myflag is 0. It is added as
                // newer when its date beats the set's first item, unless that item has id -1.
                // realTimeAddition is set even when nothing is added.
                if (!found) {
                  if (!item.deleted && item.myflag == 0) {
                    MediaItem mediaItem = createAndInitMediaItem(parentSet, item);
                    MediaItem lastItem = null;
                    if (parentSet.getItems().size() > 0) {
                      lastItem = parentSet.getItems().get(0);
                    }
                    if (lastItem != null && lastItem.mId != -1 && mediaItem.mDateTakenInMs > lastItem.mDateTakenInMs) {
                      feed.addItemToMediaSet(mediaItem, parentSet, true);
                    } else {
                      feed.addItemToMediaSet(mediaItem, parentSet);
                    }
                  }
                  realTimeAddition = true;
                } else {
                  // A live known item is rebuilt only when its updatedatetime beats the stored
                  // one. A deleted item or one with myflag 1 is removed from the set.
                  if (!item.deleted && item.myflag != 1) {
                    MediaItem oldItem = parentSet.getItemById(item.mediaid);
                    ActivityItem oldActivityItem = (ActivityItem) oldItem.mProperties.get(ActivityItem.class);
                    boolean isUpdated = false;
                    if (oldActivityItem != null && item.updatedatetime > oldActivityItem.updatedatetime) {
                      isUpdated = true;
                    }
                    if (isUpdated) {
                      MediaItem mediaItem = createAndInitMediaItem(parentSet, item);
                      feed.updateItemInMediaSet(mediaItem, parentSet);
                      realTimeAddition = true;
                    }
                  } else {
                    MediaItem itemToRemove = parentSet.getItemById(item.mediaid);
                    parentSet.removeItem(itemToRemove);
                    realTimeAddition = true;
                  }
                }

              }
            }
            int numLoaded = parentSet.getNumItems();
            // The expected count never drops below what is loaded. With event.mediaitems 40 and 52
            // loaded, it becomes 52.
            parentSet.setNumExpectedItems(Math.max(event.mediaitems, numLoaded));
            // Title and listener are refreshed only when some item was added, updated or removed.
            if (realTimeAddition) {
              parentSet.generateTitle(true);
              feed.setRealTimeAddition(true);
              feed.updateListener(true);
            }
          }

        };
        // The "StreamData" group is the one shutdown, pause and resume act on. The direct run
        // after it fetches at once, without waiting for the first period.
        PollManager.addRunnable(r, 5000, "StreamData");

        r.run();
      }

    }
  }

  /**
   * The entry is ignored if it is missing, belongs to another event, or has no items array. Items
   * are appended in stored order. If a media id repeats, the list keeps both copies and the map
   * keeps the last one.
   */
  private static void loadFromCache(long eventid, ArrayList<ActivityItem> items, LongSparseArray<ActivityItem> itemsAcc) {
    ActivityItemCollection itemSet = (ActivityItemCollection) sItemCache.getObject(eventid, 0L);

    if (itemSet != null && itemSet.eventid == eventid && itemSet.items != null) {
      int length = itemSet.items.length;
      items.ensureCapacity(itemSet.items.length);

      for (int i = 0; i < length; i++) {
        ActivityItem item = itemSet.items[i];
        items.add(item);
        itemsAcc.put(item.mediaid, item);
      }

    }
  }

  /**
   * Not from cache, the event's mUpdatedMin becomes the newest update and its mCreationMin the
   * oldest creation. Items (created 100, updated 150) and (120, 130) give 100 and 150. An empty
   * list gives 0 for both.
   */
  private void updateTimestamps(long eventid) {
    ArrayList<Schema.ActivityItem> items = mItemTable.get(eventid);
    long updatedMin;
    long creationMin;
    // After a cache load, both bounds are 0 to match the lists that the next poll will empty.
    if (mIsMediaLoadedFromCache.get(eventid)) {
      updatedMin = 0;
      creationMin = 0;
    } else {

      creationMin = 0;
      boolean bootstrapped = items.size() > 0;
      if (bootstrapped) {
        // Long.MAX_VALUE is set only when items exist, so an empty list keeps a creation bound of
        // 0.
        creationMin = Long.MAX_VALUE;
      }
      int numItems;
      numItems = items.size();
      updatedMin = 0;
      for (int i = 0; i < numItems; ++i) {
        ActivityItem item = items.get(i);
        if (item.updatedatetime > updatedMin) {
          updatedMin = item.updatedatetime;
        }
        if (item.creationdatetime < creationMin) {
          creationMin = item.creationdatetime;
        }
      }
    }
    mUpdatedMin.put(eventid, updatedMin);
    mCreationMin.put(eventid, creationMin);
  }

  /**
   * A new, non-deleted item goes to the head when its update time beats the head's, otherwise to
   * the end. With a head updated at 200, an item at 250 goes to index 0 and one at 180 to the end.
   * New deleted items are dropped. A known item is replaced in place whenever its update time
   * differs, either way.
   */
  private void syncData(ArrayList<ActivityItem> items, long eventid) {
    int numItems;
    numItems = items.size();

    // Sync the incoming data
    boolean needToSave = false;
    ArrayList<ActivityItem> oldItems = mItemTable.get(eventid);
    LongSparseArray<ActivityItem> itemsAcc = mItemAccTable.get(eventid);
    for (int i = 0; i < numItems; ++i) {
      ActivityItem item = items.get(i);
      ActivityItem currentItem = itemsAcc.get(item.mediaid);

      if (currentItem == null) {
        // New ActivityItem
        if (!item.deleted) {
          boolean inserted = false;
          if (oldItems.size() > 0) {
            ActivityItem currentHead = oldItems.get(0);
            if (currentHead.updatedatetime < item.updatedatetime) {
              inserted = true;
              oldItems.add(0, item);
            }
          }
          if (!inserted) {
            oldItems.add(item);
          }
          itemsAcc.put(item.mediaid, item);
          needToSave = true;
        }

      } else {
        // Old ActivityItem
        if (currentItem.updatedatetime != item.updatedatetime) {
          needToSave = true;
          itemsAcc.put(item.mediaid, item);
          // indexOf finds the object the map pointed at, which is the same instance held in the
          // list.
          int index = oldItems.indexOf(currentItem);
          oldItems.set(index, item);
        }
      }
    }

    // save to cache
    if (needToSave) {
      // The cache is saved and the bounds recomputed only when something changed.
      writeToCache(eventid, oldItems);
      updateTimestamps(eventid);
    }
  }

  /**
   * Saves the first 200 items in list order; with 250 items, indices 0 to 199 are stored. An empty
   * list writes nothing, so the previous entry stays.
   */
  private static void writeToCache(long eventid, ArrayList<ActivityItem> items) {
    final int maxItemsToStore = 200;
    int numItems = items.size();
    if (numItems > 0) {
      numItems = numItems < maxItemsToStore ? numItems : maxItemsToStore;
      ActivityItem[] itemsArr = new ActivityItem[numItems];
      for (int i = 0; i < numItems; ++i) {
        itemsArr[i] = items.get(i);
      }

      ActivityItemCollection itemSet = new ActivityItemCollection();
      itemSet.eventid = eventid;
      itemSet.items = itemsArr;
      sItemCache.putObject(eventid, itemSet, 0L);
    }
  }

  /**
   * setSelectedEvent must be called first with a non-null event, because mSelectedEvent is read
   * here without a check.
   */
  @Override
  public void loadMediaSets(MediaFeed feed, int start, int end) {
    Log.i(TAG, "Loading MediaSets for StreamDataSource");

    feed.setKeepEmptySets(true);

    // A blank name is filled, together with the media count, from the server. If that call returns
    // null, the event stays as it was.
    if (StringUtils.isBlank(mSelectedEvent.name)) {
      Event event = LiveShareServerAdapter.getEvent(mContext, mSelectedEvent.eventid);
      if (event != null) {
        mSelectedEvent.name = event.name;
        mSelectedEvent.mediaitems = event.mediaitems;
      }
    }

    // A valid stream gives a single set. Its caption falls back to a string resource when the name
    // is still blank.
    if (Event.isValidStream(mSelectedEvent)) {
      ArrayList<Schema.ActivityItem> items = new ArrayList<Schema.ActivityItem>();
      LongSparseArray<ActivityItem> itemsAcc = new LongSparseArray<Schema.ActivityItem>();
      mItemTable.put(mSelectedEvent.eventid, items);
      mItemAccTable.put(mSelectedEvent.eventid, itemsAcc);

      final MediaSet set = feed.addMediaSet(mSelectedEvent.eventid, this);
      set.mCaption =
          StringUtils.isNotBlank(mSelectedEvent.name) ? mSelectedEvent.name : mContext.getString(R.string.stream_notitle);
      set.mIsLocal = false;
      set.generateTitle(true);
      set.setNumExpectedItems(mSelectedEvent.mediaitems);

      // This put ends the wait in loadItemsForSet for this set.
      set.mProperties.put(Event.class, mSelectedEvent);

    } else {

      Log.i(TAG, "Loading All Events");

      ArrayList<Schema.Event> events = LiveShareServerAdapter.getFeaturedEvents(mContext, false);
      int numEvents = events.size();
      Log.i(TAG, "Found " + numEvents + " featured events.");
      // Walk backwards so removals don't shift the entries still to be checked
      for (int i = numEvents - 1; i >= 0; --i) {
        Schema.Event currEvent = events.get(i);
        // Drops null events and events with fewer than one media item.
        if (currEvent == null || (currEvent != null && currEvent.mediaitems < 1)) {
          events.remove(i);
        }
      }

      int numNewEvents = events.size();
      // The loop starts at start within the filtered list. Events before that index get no set and
      // no item lists.
      for (int i = start; i < numNewEvents; ++i) {
        Schema.Event currEvent = events.get(i);

        // The tag is the event id as a decimal string.
        currEvent.tag = new Long(currEvent.eventid).toString();

        ArrayList<Schema.ActivityItem> items = new ArrayList<Schema.ActivityItem>();
        LongSparseArray<ActivityItem> itemsAcc = new LongSparseArray<Schema.ActivityItem>();
        mItemTable.put(currEvent.eventid, items);
        mItemAccTable.put(currEvent.eventid, itemsAcc);

        final MediaSet set = feed.addMediaSet(currEvent.eventid, this);
        set.setNumExpectedItems(currEvent.mediaitems);
        set.mCaption = currEvent.name;
        set.mIsLocal = false;
        set.mLatitude = currEvent.latitude;
        set.mLongitude = currEvent.longitude;
        set.mLatLongDetermined = true;
        set.generateTitle(true);

        // This put ends the wait in loadItemsForSet for this set.
        set.mProperties.put(Schema.Event.class, currEvent);
      }
    }
  }

  @Override
  public void refresh(MediaFeed feed, String[] databaseUris) {
  }

  /**
   * No operations are handled; every request returns false.
   */
  @Override
  public boolean performOperation(int operation, ArrayList<MediaBucket> mediaBuckets, Object data) {
    return false;
  }

  @Override
  public void shutdown() {
    // Stops the polls registered in loadItemsForSet, since they all use this group name.
    PollManager.removeRunnableByGroup("StreamData");
  }

  /**
   * Must be called before loadMediaSets. An event that fails isValidStream makes loadMediaSets
   * list featured events instead.
   */
  public void setSelectedEvent(Event selectedEvent) {
    mSelectedEvent = selectedEvent;
  }
  
  @Override
  public void pause() {
    PollManager.pauseRunnableByGroup("StreamData");
  }
  
  @Override
  public void resume() {
    PollManager.unpauseRunnableByGroup("StreamData");
  }

}
