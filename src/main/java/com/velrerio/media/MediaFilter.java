/*
 * An abstract per-item test that subclasses implement to keep or drop a MediaItem.
 */
package com.velrerio.media;

public abstract class MediaFilter {
    /**
     * Returns true to keep the item.
     */
    public abstract boolean pass(MediaItem item);
}
