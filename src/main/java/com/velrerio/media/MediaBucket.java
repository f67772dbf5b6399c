/*
 * Pairs a set with the items chosen from it; MediaBucketList reads the first bucket.
 */
package com.velrerio.media;

import java.util.ArrayList;

/**
 * A selection within one set. Null or empty mediaItems means the whole set is selected.
 */
public final class MediaBucket {
    public MediaSet mediaSet;
    public ArrayList<MediaItem> mediaItems;
}
