/*
 * Contract for a media source that loads sets and their items into a MediaFeed and carries out
 * operations on selected buckets. It also supplies its database addresses, a thumbnail cache and
 * pause, resume and shutdown hooks.
 */
package com.velrerio.media;

import com.velrerio.data.DiskCache;

import java.util.ArrayList;

/**
 * Fills a MediaFeed. loadMediaSets and loadItemsForSet run on the feed's loader thread.
 */
public interface DataSource {
    void loadMediaSets(MediaFeed feed, int start, int end);

    void loadItemsForSet(MediaFeed feed, MediaSet parentSet, int start, int end);

    void refresh(MediaFeed feed, String[] databaseUris);

    boolean performOperation(int operation, ArrayList<MediaBucket> mediaBuckets, Object data);

    String[] getDatabaseUris();

    DiskCache getThumbnailCache();

    void shutdown();

    void pause();

    void resume();
}
