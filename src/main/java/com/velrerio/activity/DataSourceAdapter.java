/*
 * Bridges a MediaFeed to an Android list. The constructor starts the feed with this adapter as its
 * listener, and buildItemsForPosition copies a window of feed slots into mVisibleItems, which
 * getItem indexes relative to mDataBeginIndex. getView moves that window to follow the requested
 * position and rebuilds at once when the row is not yet built; feed callbacks rebuild on their own
 * thread and publish through mHandler. getCount reports every feed slot, so rows outside the
 * window come back as DUMMY, and a ViewBuilder creates and fills the row views.
 */
package com.velrerio.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.velrerio.core.App;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;

import java.util.ArrayList;
import java.util.HashMap;

public class DataSourceAdapter extends BaseAdapter implements MediaFeed.Listener, SectionIndexer {
    /**
     * Half-width of the slot window around a requested position; getView adds one each time it
     * creates a view, so the window widens with the number of views built.
     */
    private int mWindowSize = 150;
    /**
     * Returned by getItem for any position outside the built window; getView leaves such rows
     * unpopulated.
     */
    public static final MediaItem DUMMY = new MediaItem();
    /**
     * First slot of the window last set by getView; rebuilds span from mWindowSize below it to 2 *
     * mWindowSize + 1 above it.
     */
    private int mStartWindow;
    private ArrayList<MediaItem> mVisibleItems = new ArrayList<MediaItem>();
    private HashMap<MediaItem, Integer> mVisibleItemsAcc = new HashMap<MediaItem, Integer>();
    private final MediaFeed mMediaFeed;
    private Handler mHandler = new Handler();
    /**
     * Total feed slot count from the last published build, not the number of built items.
     */
    private int mCount;
    /**
     * True while a rebuild started by onFeedChanged still has its notify pending on the handler;
     * change callbacks during that time do not rebuild.
     */
    private boolean mPosted;
    private final ViewBuilder mBuilder;
    private final Context mContext;
    private int mDataBeginIndex;
    private HashMap<View, Integer> mViewTypes = new HashMap<View, Integer>();
    /**
     * Data source classes in order of first appearance; a class's index gives it a stable view
     * type.
     */
    private ArrayList<Class<?>> mAdapterClasses = new ArrayList<Class<?>>();
    private Object mSafeForReadLock = new Object();
    /**
     * Cleared by onFeedAboutToChange and set again by onFeedChanged; while false,
     * buildItemsForPosition reads nothing from the feed and returns false.
     */
    private boolean mSafeForRead = true;
    /**
     * Sum of mNumItemsLoaded over the sets in the last build; a different sum makes the next build
     * count as modified.
     */
    private int mNumSubItems;
    private OnItemsLoadedListener mItemsLoadedListener;
    private final String TAG = "DataSourceAdapter";

    interface OnItemsLoadedListener {
        void itemsLoaded(DataSourceAdapter adapter, ArrayList<MediaItem> currentItems);
    }

    public DataSourceAdapter(Context context, DataSource source, ViewBuilder builder) {
        mContext = context;
        // Create and register a new MediaFeed.
        mMediaFeed = new MediaFeed(context, source, this);
        mMediaFeed.setPaginatedSets(false);
        mMediaFeed.setKeepEmptySets(true);
        mMediaFeed.start();
        mMediaFeed.setVisibleRange(0, 20);
        // Published under the global key "mediafeed" so other code can reach this feed.
        App.setGlobal("mediafeed", mMediaFeed);
        mBuilder = builder;
    }

    public MediaFeed getMediaFeed() {
        return mMediaFeed;
    }

    public void setOnItemsLoadedListener(OnItemsLoadedListener listener) {
        mItemsLoadedListener = listener;
    }

    public ArrayList<MediaItem> getVisibleItems() {
        return mVisibleItems;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void pauseViewBuilderDataSources(boolean pause) {
        mBuilder.pauseDataSources(pause);
    }

    @Override
    public MediaItem getItem(int position) {
        synchronized (mVisibleItems) {
            // Example: with mDataBeginIndex 100 and 50 built items, position 120 gives index 20,
            // while 99 or 150 give DUMMY.
            int index = position - mDataBeginIndex;
            return (index >= 0 && index < mVisibleItems.size()) ? mVisibleItems.get(index) : DUMMY;
        }
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).mId;
    }

    @Override
    public int getViewTypeCount() {
        // need view type for "loading" cells.
        return 100;
    }

    @Override
    public int getItemViewType(int position) {
        // Plain items, DUMMY included, share type 1; an object whose exact class is MediaSet gets
        // 2 plus its data source class's index, so the first class seen is type 2.
        int id = 1;
        MediaItem item = getItem(position);
        if (item != null && item.getClass().equals(MediaSet.class)) {
            MediaSet set = (MediaSet) item;
            id = countIdForClass(set.mDataSource.getClass()) + 2;
        }
        return id;
    }

    private int countIdForClass(Class<?> clazz) {
        if (!mAdapterClasses.contains(clazz)) {
            mAdapterClasses.add(clazz);
        }
        return mAdapterClasses.indexOf(clazz);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Raised because a synchronous rebuild may run on this thread below.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        Context context = mContext;

        // Example: position 300 with mWindowSize 150 asks the feed for slots 150 to 450; position
        // 50 clamps the start to 0 and asks for 0 to 200.
        int beginWindow = position - mWindowSize;
        beginWindow = beginWindow < 0 ? 0 : beginWindow;
        int endWindow = position + mWindowSize;
        mStartWindow = beginWindow;
        mMediaFeed.setVisibleRange(beginWindow, endWindow);
        MediaItem item = getItem(position);
        // The row lies outside the built window, so rebuild on this thread and read again; with
        // mStartWindow 150 and mWindowSize 150 that covers slots 0 to 450. While the feed is
        // mid-change the item stays DUMMY.
        if (item == DUMMY) {
            buildItemsForPosition(mStartWindow - mWindowSize, mStartWindow + 2 * mWindowSize + 1, true);
            item = getItem(position);
        }
        // A recycled view is reused only if it was last bound to the same view type, as recorded
        // in mViewTypes.
        if (convertView == null || mViewTypes.get(convertView) != getItemViewType(position)) {
            convertView = mBuilder.createView(context, this, item);
            mWindowSize++;
        }
        mViewTypes.put(convertView, getItemViewType(position));
        if (item != null && item != DUMMY) {
            mBuilder.populateView(context, convertView, item);
        }
        return convertView;
    }

    @Override
    public void onFeedAboutToChange(MediaFeed feed) {
        synchronized (mSafeForReadLock) {
            mSafeForRead = false;
        }
    }

    @Override
    public void onFeedChanged(MediaFeed feed, final boolean needsLayout) {
        Log.i(TAG, "Feed about changed.");
        synchronized (mSafeForReadLock) {
            mSafeForRead = true;
        }
        if (!mPosted) {
            mPosted = true;
            // Rebuild here; the posted runnable notifies the list only if the build found a change
            // or the feed asks for layout, and clears mPosted so the next change is handled.
            final boolean modified = buildItemsForPosition(mStartWindow - mWindowSize, mStartWindow + 2 * mWindowSize + 1, false);
            mHandler.post(new Runnable() {
                public void run() {
                    if (modified || needsLayout) {
                        notifyDataSetChanged();
                    }
                    mPosted = false;
                }
            });
        }
    }

    /**
     * Copies feed slots start to end - 1 into new lists and returns true when they differ from the
     * current ones. Each slot normally contributes its MediaSet and a slot-map entry; when the
     * feed has an expanded set, a set with items contributes only its first item and no entry.
     * Publishing swaps list, map and count together, at once on the UI thread so getView can read
     * the result, otherwise through the handler.
     */
    private boolean buildItemsForPosition(int start, int end, boolean isUIThread) {
        boolean retVal = false;
        start = start < 0 ? 0 : start;
        Log.i(TAG, "Building items for start " + start + " end " + end);
        final ArrayList<MediaItem> newItems = new ArrayList<MediaItem>();
        final HashMap<MediaItem, Integer> newItemsAcc = new HashMap<MediaItem, Integer>();
        MediaFeed feed = mMediaFeed;
        synchronized (mSafeForReadLock) {
            if (mSafeForRead) {
                final int numItems = feed.getNumSlots();
                boolean hasExpandedSet = feed.hasExpandedMediaSet();
                int numSubItems = 0;

                mDataBeginIndex = start;
                for (int i = start; i < end; ++i) {
                    if (i >= numItems || i < 0) {
                        // slot outside the feed
                        continue;
                    }
                    mDataBeginIndex = i < mDataBeginIndex ? i : mDataBeginIndex;
                    MediaSet set = feed.getSetForSlot(i);
                    ArrayList<MediaItem> items = (set != null) ? set.getItems() : null;

                    if (hasExpandedSet && set != null && items.size() > 0) {
                        MediaItem item = set.getItems().get(0);
                        newItems.add(item);
                    } else if (set != null) {
                        newItems.add(set);
                        newItemsAcc.put(set, i);
                        numSubItems += set.mNumItemsLoaded;
                    }
                }
                // With an unchanged sub-item total, compare positions instead: an item missing
                // from the old slot map, or mapped to a slot other than mDataBeginIndex plus its
                // index, marks a change. Example: old map A:0, B:1, C:2; if B's slot is now empty,
                // C sits at index 1 but maps to 2, so the result is true.
                if (mNumSubItems == numSubItems) {
                    HashMap<MediaItem, Integer> oldItemsAcc = mVisibleItemsAcc;
                    int size = newItems.size();
                    for (int i = 0; i < size; ++i) {
                        MediaItem item = newItems.get(i);
                        Integer slot = oldItemsAcc.get(item);
                        if (slot == null || slot != (mDataBeginIndex + i)) {
                            retVal = true;
                            break;
                        }
                    }
                } else {
                    mNumSubItems = numSubItems;
                    retVal = true;
                }
                final Runnable run = new Runnable() {
                    public void run() {
                        synchronized (mVisibleItems) {
                            mVisibleItems = newItems;
                            mVisibleItemsAcc = newItemsAcc;
                            // mCount is the feed's total slot count, so the list has a row for
                            // every slot even though only the window holds items.
                            mCount = numItems;
                        }
                        if (mItemsLoadedListener != null) {
                            mItemsLoadedListener.itemsLoaded(DataSourceAdapter.this, newItems);
                        }
                    }
                };
                if (isUIThread) {
                    run.run();
                } else {
                    mHandler.post(new Runnable() {
                        public void run() {
                            run.run();
                        }
                    });
                }
            }
            return retVal;
        }
    }

    interface ViewBuilder {
        View createView(Context context, BaseAdapter adapter, MediaItem item);

        void populateView(Context context, View view, MediaItem item);

        void pauseDataSources(boolean pause);
    }

    public void clear() {
        mMediaFeed.removeAllMediaSets();
    }

    public void refresh() {
        mMediaFeed.refresh();
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    public void shutdown() {
        mMediaFeed.shutdown();
        mMediaFeed.onPause();
    }
}
