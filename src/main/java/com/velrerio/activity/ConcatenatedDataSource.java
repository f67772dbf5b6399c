/*
 * Combines two data sources behind one DataSource. Set loading, refresh and the lifecycle calls go
 * to both sources in turn, first then second. Item loading goes only to the source recorded on
 * each set. URIs and results are merged from both, and the thumbnail cache comes from the first
 * source that has one.
 */
package com.velrerio.activity;

import com.velrerio.data.DiskCache;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaSet;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs two DataSources in one feed, the first one's sets loading ahead of the second one's. Each
 * set is loaded by the source that added it.
 */
public class ConcatenatedDataSource implements DataSource {
    private final DataSource mFirst, mSecond;

    public ConcatenatedDataSource(DataSource first, DataSource second) {
        mFirst = first;
        mSecond = second;
    }

    public void loadMediaSets(MediaFeed feed, int start, int end) {
        // The finally block makes the second source load its sets even when the first throws. The
        // first exception then still propagates, unless the second source throws too and replaces
        // it.
        try {
            mFirst.loadMediaSets(feed, start, end);
        } finally {
            mSecond.loadMediaSets(feed, start, end);
        }
    }

    public void loadItemsForSet(MediaFeed feed, MediaSet parentSet, int start, int end) {
        // Dispatches through the set's own mDataSource, so this class never has to track which
        // source produced a set.
        parentSet.mDataSource.loadItemsForSet(feed, parentSet, start, end);
    }

    public void refresh(MediaFeed feed, String[] databaseUris) {
        try {
            // The databaseUris argument is ignored; each source refreshes against its own
            // getDatabaseUris().
            mFirst.refresh(feed, mFirst.getDatabaseUris());
        } finally {
            mSecond.refresh(feed, mSecond.getDatabaseUris());
        }
    }

    public boolean performOperation(int operation, ArrayList<MediaBucket> mediaBuckets, Object data) {
        // The non-short-circuit | runs the operation on both sources every time; the result is
        // true if either source returned true.
        return mFirst.performOperation(operation, mediaBuckets, data) | mSecond.performOperation(operation, mediaBuckets, data);
    }

    public String[] getDatabaseUris() {
        ArrayList<String> uris = new ArrayList<String>();
        for (DataSource source : new DataSource[] { mFirst, mSecond }) {
            // A source that returns null adds nothing, so the result is an empty array rather than
            // null when both return null.
            if (source.getDatabaseUris() != null) {
                uris.addAll(Arrays.asList(source.getDatabaseUris()));
            }
        }
        return uris.toArray(new String[uris.size()]);
    }

    public DiskCache getThumbnailCache() {
        // The second source's cache is used only when the first returns null.
        return mFirst.getThumbnailCache() != null ? mFirst.getThumbnailCache() : mSecond.getThumbnailCache();
    }

    public void shutdown() {
        mFirst.shutdown();
        mSecond.shutdown();
    }

    public void pause() {
        mFirst.pause();
        mSecond.pause();
    }

    public void resume() {
        mFirst.resume();
        mSecond.resume();
    }
}
