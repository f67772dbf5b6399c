/*
 * A MediaItem that also owns the list of items loaded for it, along with counts and a title built
 * from its caption. Every access to the list inside the class locks the list itself, the same
 * monitor MediaFeed.getSetForSlot takes. addItem and removeItem keep mNumItemsLoaded equal to the
 * list's size.
 */
package com.velrerio.media;

import java.util.ArrayList;

/**
 * A stream (or album): a MediaItem holding the items loaded for it so far.
 */
public class MediaSet extends MediaItem {
    private static final int MAX_TITLE_LENGTH = 40;

    public DataSource mDataSource;
    public int mNumItemsLoaded;
    public int mNumExpectedItems;
    public long mPicasaAlbumId = -1;
    public boolean mLatLongDetermined;
    public boolean mIsLocal;
    public String mTitleString;
    // Items the feed's loader has asked the data source for; only the loader thread touches it.
    int mNumItemsRequested;
    private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

    public ArrayList<MediaItem> getItems() {
        // Returns the live list; iterate it only while holding its monitor.
        return mItems;
    }

    public int getNumItems() {
        synchronized (mItems) {
            return mItems.size();
        }
    }

    public MediaItem getItemById(long id) {
        synchronized (mItems) {
            for (MediaItem item : mItems) {
                if (item.mId == id) {
                    return item;
                }
            }
        }
        return null;
    }

    void addItem(MediaItem item, boolean atFront) {
        synchronized (mItems) {
            mItems.add(atFront ? 0 : mItems.size(), item);
            mNumItemsLoaded = mItems.size();
        }
    }

    void replaceItem(MediaItem item) {
        synchronized (mItems) {
            // Swaps in the first item with the same mId; nothing happens when none matches, and
            // the count stays unchanged.
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).mId == item.mId) {
                    mItems.set(i, item);
                    return;
                }
            }
        }
    }

    public void removeItem(MediaItem item) {
        synchronized (mItems) {
            mItems.remove(item);
            mNumItemsLoaded = mItems.size();
        }
    }

    public void setNumExpectedItems(int numExpectedItems) {
        mNumExpectedItems = numExpectedItems;
    }

    public void updateNumExpectedItems() {
        mNumExpectedItems = mNumItemsLoaded;
    }

    /**
     * Title for display: the caption, cut to MAX_TITLE_LENGTH when asked, and the item count.
     */
    public void generateTitle(boolean truncateTitle) {
        // Example: a 50-character caption with truncation keeps 37 characters plus "...", 40 in
        // all; with 12 items loaded and 0 expected, the title ends " (12)". A null caption gives
        // just the count.
        String name = mCaption == null ? "" : mCaption;
        if (truncateTitle && name.length() > MAX_TITLE_LENGTH) {
            name = name.substring(0, MAX_TITLE_LENGTH - 3) + "...";
        }
        mTitleString = name + " (" + Math.max(mNumExpectedItems, mNumItemsLoaded) + ")";
    }
}
