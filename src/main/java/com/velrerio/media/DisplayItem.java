/*
 * Pairs a media item with the grid slot index it occupies, for drawing that slot.
 */
package com.velrerio.media;

/**
 * A slot's item as the grid shows it.
 */
public final class DisplayItem {
    public final MediaItem mItemRef;
    public final int mSlotIndex;

    public DisplayItem(MediaItem item, int slotIndex) {
        mItemRef = item;
        mSlotIndex = slotIndex;
    }
}
