/*
 * Helpers over lists of selection buckets.
 */
package com.velrerio.media;

import java.util.ArrayList;

public final class MediaBucketList {
    /**
     * The first selected item: the first item of the first bucket, or of its set when the whole
     * set is selected. Null when nothing is selected.
     */
    public static MediaItem getFirstItemSelection(ArrayList<MediaBucket> buckets) {
        if (buckets == null || buckets.isEmpty()) {
            return null;
        }
        MediaBucket bucket = buckets.get(0);
        ArrayList<MediaItem> items = bucket.mediaItems;
        // Only the first bucket is examined: when it selects nothing and its set is empty, the
        // result is null even if later buckets hold items.
        if ((items == null || items.isEmpty()) && bucket.mediaSet != null) {
            items = bucket.mediaSet.getItems();
        }
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }
}
