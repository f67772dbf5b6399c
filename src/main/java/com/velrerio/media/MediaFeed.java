/*
 * Keeps the list of sets that a DataSource fills through the add, remove and update methods, and
 * maps slot indexes onto that list or onto the expanded set's items. Callers report what is on
 * screen through setVisibleRange, and the loader thread turns that range into loadMediaSets and
 * loadItemsForSet calls, which call back into the change methods. Every change method takes
 * mChangeLock first and then the sets list or a set's items inside it, while mLoaderLock is always
 * taken on its own, so the two groups never nest. Nothing loads until start runs the loop, and
 * shutdown ends it.
 */
package com.velrerio.media;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * The sets of one DataSource, arranged in slots. A slot is a set, or, while a set is expanded, an
 * item of that set.
 *
 * Threads: start() runs a loader thread that calls the DataSource (loadMediaSets once,
 * loadItemsForSet for the sets in the visible range, refresh on request) and tells the listeners
 * onFeedChanged. Any thread may change the feed: each change first tells the listeners
 * onFeedAboutToChange and marks the feed changed; the loader then sends one onFeedChanged for
 * the changes made since the last one, at once after updateListener or a load, otherwise within
 * LOADER_WAIT_MS. Changes and onFeedChanged are serialised by mChangeLock; the sets list is
 * guarded by its own monitor, which the getters take and no listener call is made under.
 */
public final class MediaFeed {
    private static final String TAG = "MediaFeed";
    /**
     * Items asked for per collapsed set; an expanded set instead asks for as many as the visible
     * range reaches.
     */
    private static final int NUM_ITEMS_PER_SET = 4;
    private static final long LOADER_WAIT_MS = 500;

    public interface Listener {
        void onFeedAboutToChange(MediaFeed feed);

        void onFeedChanged(MediaFeed feed, boolean needsLayout);
    }

    private final DataSource mDataSource;
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private final ArrayList<MediaSet> mMediaSets = new ArrayList<MediaSet>();
    private final Object mChangeLock = new Object();
    private final Object mLoaderLock = new Object();
    /**
     * Read without a lock by the getters and the loader; each reader copies it into a local once,
     * so a concurrent collapse cannot turn it null between the check and the use.
     */
    private volatile MediaSet mExpandedMediaSet;
    /**
     * Guarded by mLoaderLock; these are slot indexes, and loadItems treats end as exclusive.
     */
    private int mVisibleBegin;
    private int mVisibleEnd;
    private boolean mKeepEmptySets;
    private boolean mPaginatedSets;
    private boolean mRealTimeAddition;
    /**
     * Guarded by mChangeLock: every change and updateListener set them, and only notifyChanged
     * clears them, so several changes fold into one onFeedChanged whose needsLayout is true if any
     * of them asked for layout.
     */
    private boolean mChanged;
    private boolean mNeedsLayout;
    /**
     * Guarded by mLoaderLock; it lets a wake-up that arrives while the loader is busy skip the
     * next wait instead of being lost, since notifyAll alone reaches only a thread already
     * waiting.
     */
    private boolean mWakeUp;
    private boolean mRefreshRequested;
    /**
     * Checked without a lock by the loader at each pass, before each set load and before each
     * notification.
     */
    private volatile boolean mShutdown;
    private volatile boolean mPaused;
    private Thread mLoaderThread;

    public MediaFeed(Context context, DataSource dataSource, Listener listener) {
        mDataSource = dataSource;
        addListener(listener);
    }

    public void addListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void start() {
        mLoaderThread = new Thread(TAG) {
            @Override
            public void run() {
                load();
            }
        };
        mLoaderThread.start();
    }

    public void shutdown() {
        // The flag is set before the interrupt, so the loader, woken from its wait, sees it and
        // leaves the loop. shutdown returns at once and does not wait for a data source call that
        // is already running.
        mShutdown = true;
        mDataSource.shutdown();
        if (mLoaderThread != null) {
            mLoaderThread.interrupt();
            mLoaderThread = null;
        }
    }

    public void onPause() {
        mPaused = true;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setKeepEmptySets(boolean keepEmptySets) {
        mKeepEmptySets = keepEmptySets;
    }

    public void setPaginatedSets(boolean paginatedSets) {
        mPaginatedSets = paginatedSets;
    }

    public void setRealTimeAddition(boolean realTimeAddition) {
        mRealTimeAddition = realTimeAddition;
    }

    public void setVisibleRange(int begin, int end) {
        synchronized (mLoaderLock) {
            // Wakes the loader only when the range really moves, so repeated calls with the same
            // range do not trigger extra passes.
            if (begin != mVisibleBegin || end != mVisibleEnd) {
                mVisibleBegin = begin;
                mVisibleEnd = end;
                wakeLoader();
            }
        }
    }

    public IndexRange getBufferedRange() {
        synchronized (mLoaderLock) {
            // A copy taken under the lock, so begin and end always come from the same update.
            return new IndexRange(mVisibleBegin, mVisibleEnd);
        }
    }

    public void refresh() {
        synchronized (mLoaderLock) {
            // Requests made before the loader reaches them fold into a single DataSource.refresh
            // on its next pass, using the URIs the source returns from getDatabaseUris.
            mRefreshRequested = true;
            wakeLoader();
        }
    }

    public void updateListener(boolean needsLayout) {
        // Forces an onFeedChanged without a preceding onFeedAboutToChange. needsLayout is ORed in,
        // so a pending layout request is not dropped, and the two locks are taken one after the
        // other, never together.
        synchronized (mChangeLock) {
            mChanged = true;
            mNeedsLayout |= needsLayout;
        }
        synchronized (mLoaderLock) {
            wakeLoader();
        }
    }

    // Getters

    public ArrayList<MediaSet> getMediaSets() {
        // Returns the live list, not a copy; the loader and the change methods modify it, and the
        // other getters read it only while holding its monitor.
        return mMediaSets;
    }

    public MediaSet getMediaSet(long id) {
        // Linear search by mId: the first set with that id wins, and null comes back when none
        // matches.
        synchronized (mMediaSets) {
            for (MediaSet set : mMediaSets) {
                if (set.mId == id) {
                    return set;
                }
            }
        }
        return null;
    }

    public MediaSet getExpandedMediaSet() {
        return mExpandedMediaSet;
    }

    public boolean hasExpandedMediaSet() {
        return mExpandedMediaSet != null;
    }

    public int getNumSlots() {
        // Example: with 12 sets and an expanded set holding 40 loaded items, this returns 40;
        // after a collapse it returns 12.
        MediaSet expanded = mExpandedMediaSet;
        if (expanded != null) {
            return expanded.getNumItems();
        }
        return getNumSets();
    }

    private int getNumSets() {
        synchronized (mMediaSets) {
            return mMediaSets.size();
        }
    }

    /**
     * The set in a slot. While a set is expanded, a slot holds one of its items, and this returns
     * a new set whose only item is that one.
     */
    public MediaSet getSetForSlot(int slot) {
        MediaSet expanded = mExpandedMediaSet;
        if (expanded == null) {
            synchronized (mMediaSets) {
                return (slot >= 0 && slot < mMediaSets.size()) ? mMediaSets.get(slot) : null;
            }
        }
        ArrayList<MediaItem> items = expanded.getItems();
        // Locks the same list that MediaSet's own methods lock, so no item can be added or removed
        // between the range check and the get.
        synchronized (items) {
            if (slot < 0 || slot >= items.size()) {
                return null;
            }
            // Example: slot 5 gives a fresh set with the expanded set's id and data source and
            // only item 5. mNumItemsLoaded is 1, so the wrapper counts as holding one item, and a
            // new wrapper is built on every call.
            MediaSet wrapper = new MediaSet();
            wrapper.mId = expanded.mId;
            wrapper.mDataSource = expanded.mDataSource;
            wrapper.getItems().add(items.get(slot));
            wrapper.mNumItemsLoaded = 1;
            return wrapper;
        }
    }

    // Changes

    /**
     * Expands the set in the given slot, so that its items fill the slots; -1 goes back to sets.
     */
    public void expandMediaSet(int slot) {
        synchronized (mChangeLock) {
            // Any slot outside the sets list, -1 included, collapses the feed. Layout is always
            // requested because getNumSlots switches between counting sets and items, and the
            // loader is woken so it asks for the expanded set's items at once.
            aboutToChange();
            synchronized (mMediaSets) {
                mExpandedMediaSet = (slot >= 0 && slot < mMediaSets.size()) ? mMediaSets.get(slot) : null;
            }
            mNeedsLayout = true;
        }
        synchronized (mLoaderLock) {
            wakeLoader();
        }
    }

    public MediaSet addMediaSet(long id, DataSource dataSource) {
        // The set is built before the lock is taken, and listeners hear onFeedAboutToChange before
        // it is appended at the end.
        MediaSet set = newSet(id, dataSource);
        synchronized (mChangeLock) {
            aboutToChange();
            synchronized (mMediaSets) {
                mMediaSets.add(set);
            }
        }
        return set;
    }

    /**
     * Adds a set ordered by sortKey (kept in mDateTakenInMs) among the sets of the same data
     * source, newest first unless ascending. Sets of other sources keep their places.
     */
    public MediaSet addMediaSetSorted(long id, DataSource dataSource, boolean ascending, long sortKey) {
        MediaSet set = newSet(id, dataSource);
        set.mDateTakenInMs = sortKey;
        synchronized (mChangeLock) {
            aboutToChange();
            synchronized (mMediaSets) {
                // Inserts before the first same-source set that sorts after the new key, so equal
                // keys keep arrival order. Example, descending, with keys 30, 20, 10: adding 20
                // stops at 10, giving 30, 20, new 20, 10.
                int index = 0;
                int numSets = mMediaSets.size();
                for (; index < numSets; index++) {
                    MediaSet other = mMediaSets.get(index);
                    if (other.mDataSource == dataSource
                            && (ascending ? other.mDateTakenInMs > sortKey : other.mDateTakenInMs < sortKey)) {
                        break;
                    }
                }
                mMediaSets.add(index, set);
            }
        }
        return set;
    }

    public void removeMediaSet(MediaSet set) {
        synchronized (mChangeLock) {
            aboutToChange();
            synchronized (mMediaSets) {
                mMediaSets.remove(set);
            }
            // Removing the expanded set also collapses the feed, so getNumSlots goes back to
            // counting sets. Listeners are told even when the set was not in the list.
            if (mExpandedMediaSet == set) {
                mExpandedMediaSet = null;
            }
        }
    }

    public void removeAllMediaSets() {
        synchronized (mChangeLock) {
            aboutToChange();
            synchronized (mMediaSets) {
                mMediaSets.clear();
            }
            mExpandedMediaSet = null;
        }
    }

    public void removeAllMediaSets(DataSource dataSource) {
        synchronized (mChangeLock) {
            aboutToChange();
            synchronized (mMediaSets) {
                // Walks backwards so that each removal shifts only indexes already visited.
                for (int i = mMediaSets.size() - 1; i >= 0; i--) {
                    if (mMediaSets.get(i).mDataSource == dataSource) {
                        MediaSet removed = mMediaSets.remove(i);
                        if (mExpandedMediaSet == removed) {
                            mExpandedMediaSet = null;
                        }
                    }
                }
            }
        }
    }

    public void moveSetToFront(MediaSet set) {
        synchronized (mChangeLock) {
            aboutToChange();
            synchronized (mMediaSets) {
                // Only a set already in the list is moved; a set not in it is not added, although
                // listeners are still told.
                if (mMediaSets.remove(set)) {
                    mMediaSets.add(0, set);
                }
            }
        }
    }

    public void addItemToMediaSet(MediaItem item, MediaSet set) {
        addItemToMediaSet(item, set, false);
    }

    /**
     * Appends the item, or puts it first when it is newer than the set's first item.
     */
    public void addItemToMediaSet(MediaItem item, MediaSet set, boolean atFront) {
        item.mParentMediaSet = set;
        synchronized (mChangeLock) {
            aboutToChange();
            // atFront puts the item at index 0, otherwise it is appended; the set then sets
            // mNumItemsLoaded to its new size.
            set.addItem(item, atFront);
        }
    }

    public void updateItemInMediaSet(MediaItem item, MediaSet set) {
        item.mParentMediaSet = set;
        synchronized (mChangeLock) {
            aboutToChange();
            // Replaces the item with the same mId; nothing changes when none matches, yet
            // listeners are still told.
            set.replaceItem(item);
        }
    }

    private MediaSet newSet(long id, DataSource dataSource) {
        MediaSet set = new MediaSet();
        set.mId = id;
        set.mDataSource = dataSource;
        return set;
    }

    // Called with mChangeLock held.
    private void aboutToChange() {
        // Listeners run on the calling thread while mChangeLock is held. The list is copied first,
        // so a listener may add or remove listeners from inside the call.
        mChanged = true;
        for (Listener listener : copyListeners()) {
            listener.onFeedAboutToChange(this);
        }
    }

    private Listener[] copyListeners() {
        synchronized (mListeners) {
            return mListeners.toArray(new Listener[mListeners.size()]);
        }
    }

    // Called with mLoaderLock held.
    private void wakeLoader() {
        mWakeUp = true;
        mLoaderLock.notifyAll();
    }

    // The loader thread

    private void load() {
        // -1 until the first set load; after that, the visible end that sets have been requested
        // up to.
        int setsRequestedEnd = -1;
        while (!mShutdown) {
            int begin;
            int end;
            boolean refresh;
            synchronized (mLoaderLock) {
                // begin is clamped at 0, end is used as it is.
                begin = Math.max(mVisibleBegin, 0);
                end = mVisibleEnd;
                refresh = mRefreshRequested;
                mRefreshRequested = false;
            }
            try {
                // The first pass always loads sets for the current range. Later passes load more
                // only with paginated sets and a range reaching past what was asked for. Example:
                // a first range of 0 to 20, then 10 to 40 with 20 sets present, asks loadMediaSets
                // for 20 to 40.
                if (setsRequestedEnd < 0 || (mPaginatedSets && end > setsRequestedEnd)) {
                    int start = setsRequestedEnd < 0 ? begin : getNumSets();
                    setsRequestedEnd = Math.max(end, 0);
                    mDataSource.loadMediaSets(this, start, end);
                }
                if (refresh) {
                    mDataSource.refresh(this, mDataSource.getDatabaseUris());
                }
                // Reports the sets just loaded before their items are fetched, so sets can show up
                // before their items arrive.
                notifyChanged();
                loadItems(begin, end);
            } catch (RuntimeException e) {
                // The loop goes on after a logged failure. The request counters were raised before
                // each data source call, so a load that threw is not repeated for the same range.
                Log.e(TAG, "Loading failed", e);
            }
            // Reports changes made by other threads, or left pending by a load that threw.
            notifyChanged();
            synchronized (mLoaderLock) {
                try {
                    // Skipped when a wake-up came during the pass, so a new range or refresh is
                    // handled at once; an interrupt from shutdown also ends the wait.
                    if (!mWakeUp && !mShutdown) {
                        mLoaderLock.wait(LOADER_WAIT_MS);
                    }
                } catch (InterruptedException e) {
                    // shutdown
                }
                mWakeUp = false;
            }
        }
        Log.d(TAG, "Loader stopped");
    }

    /**
     * Asks the data source for the items of the sets in the slot range: NUM_ITEMS_PER_SET each, or
     * up to the end of the range for an expanded set.
     */
    private void loadItems(int begin, int end) {
        MediaSet expanded = mExpandedMediaSet;
        // The sets are copied out under the list's monitor, so the data source calls and removals
        // below run without holding it.
        ArrayList<MediaSet> sets = new ArrayList<MediaSet>();
        if (expanded != null) {
            sets.add(expanded);
        } else {
            synchronized (mMediaSets) {
                for (int i = begin; i < end && i < mMediaSets.size(); i++) {
                    sets.add(mMediaSets.get(i));
                }
            }
        }
        for (MediaSet set : sets) {
            // For the expanded set, wanted is the slot range end, because its slots are its items:
            // a range of 0 to 24 asks for 24 items, counted from those already loaded. A set is
            // asked again only when wanted grows past what was requested before.
            int wanted = set == expanded ? end : NUM_ITEMS_PER_SET;
            if (mShutdown || wanted <= set.mNumItemsRequested) {
                continue;
            }
            set.mNumItemsRequested = wanted;
            mDataSource.loadItemsForSet(this, set, set.mNumItemsLoaded, wanted);
            // An empty set is dropped unless mKeepEmptySets is on; this applies to the expanded
            // set as well, and dropping it collapses the feed.
            if (!mKeepEmptySets && set.getNumItems() == 0) {
                removeMediaSet(set);
            }
            // One notification per loaded set, so sets fill in one by one.
            notifyChanged();
        }
    }

    private void notifyChanged() {
        // The flags are read and cleared, and the listeners called, all under mChangeLock, so a
        // change from another thread cannot slip in between the clear and the calls and go
        // unreported.
        synchronized (mChangeLock) {
            if (!mChanged || mShutdown) {
                return;
            }
            boolean needsLayout = mNeedsLayout;
            mChanged = false;
            mNeedsLayout = false;
            for (Listener listener : copyListeners()) {
                listener.onFeedChanged(this, needsLayout);
            }
        }
    }
}
