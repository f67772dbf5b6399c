/*
 * Formats the date taken of the media set at one slot of a feed, using the context's date format.
 * setFeed picks the feed, the slot and whether the bar is shown. getTimeLabel reads these on every
 * call, so it follows later changes to the feed's slots. generate adds the bar to the blended list
 * only while the top bar is shown.
 */
package com.velrerio.media;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * The date strip under the grid: it tells the date of the feed's item at its position.
 */
public final class TimeBar extends Layer {
    private MediaFeed mFeed = null;
    private int mPosition = 0;
    private boolean mShowTopBar = true;
    private boolean mDrawTime = true;
    /**
     * Built by the constructor. It must be rebuilt through regenerateStringsForContext for a new
     * context's date format.
     */
    private DateFormat mDateFormat;

    public TimeBar(Context context) {
        regenerateStringsForContext(context);
    }

    public void regenerateStringsForContext(Context context) {
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    public void setFeed(MediaFeed feed, int startIndex, boolean removeTopBar) {
        mFeed = feed;
        mPosition = startIndex;
        mShowTopBar = !removeTopBar;
    }

    public void setDrawTime(boolean drawTime) {
        mDrawTime = drawTime;
    }

    /**
     * The date of the set at the bar's position, or null when there is none to show.
     */
    public String getTimeLabel() {
        final MediaFeed feed = mFeed;
        // Slots are counted from zero: a feed with 5 slots gives labels for positions 0 to 4 and
        // null from 5 on.
        if (!mDrawTime || feed == null || mPosition >= feed.getNumSlots()) {
            return null;
        }
        final MediaSet set = feed.getSetForSlot(mPosition);
        // mDateTakenInMs is read as milliseconds since the epoch.
        return set == null ? null : mDateFormat.format(new Date(set.mDateTakenInMs));
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        if (mShowTopBar) {
            lists.blendedList.add(this);
        }
    }
}
