/*
 * Places slots in a sideways-scrolling grid, filling each column top to bottom before moving
 * right, and measures the grid's width; both spacings scale with PixelDensity.
 */
package com.velrerio.media;

import android.graphics.PointF;

import com.velrerio.core.shared.PixelDensity;

/**
 * Lays the slots out column by column in a fixed number of rows; the grid scrolls sideways.
 */
public final class GridLayoutInterface {
    public final int mNumRows;
    public final float mSpacingX;
    public final float mSpacingY;

    public GridLayoutInterface(int numRows) {
        mNumRows = numRows;
        mSpacingX = 20.0f * PixelDensity.PIXEL_DENSITY;
        mSpacingY = 10.0f * PixelDensity.PIXEL_DENSITY;
    }

    /**
     * The top-left corner of a slot, relative to the grid's origin.
     */
    public void getPositionForSlotIndex(int slotIndex, int itemWidth, int itemHeight, PointF outPosition) {
        // numRows must be above zero. Example: with 3 rows, slot 7 gives column 2 and row 1, so x
        // is spacingX + 2 * (width + spacingX).
        final int column = slotIndex / mNumRows;
        final int row = slotIndex % mNumRows;
        outPosition.set(mSpacingX + column * (itemWidth + mSpacingX), mSpacingY + row * (itemHeight + mSpacingY));
    }

    /**
     * The width of the whole grid for a number of slots.
     */
    public float getContentWidth(int numSlots, int itemWidth) {
        // Rounds up so a partly filled last column counts: 7 slots in 3 rows make (7 + 2) / 3 = 3
        // columns, and 0 slots leave one spacing.
        final int numColumns = (numSlots + mNumRows - 1) / mNumRows;
        return mSpacingX + numColumns * (itemWidth + mSpacingX);
    }
}
