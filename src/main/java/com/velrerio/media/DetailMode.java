/*
 * Builds the text lines of the details dialog from the selected buckets.
 */
package com.velrerio.media;

import android.content.Context;

import com.velrerio.app.liveshare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class DetailMode {
    /**
     * The lines of the details dialog: title, date and type for one item, the count for several,
     * null when nothing is selected.
     */
    public static CharSequence[] populateDetailModeStrings(Context context, ArrayList<MediaBucket> buckets) {
        int numItems = 0;
        MediaItem first = null;
        for (MediaBucket bucket : buckets) {
            final ArrayList<MediaItem> items;
            // A bucket without listed items stands for its whole set, so that set's items are
            // counted instead.
            if (bucket.mediaItems == null || bucket.mediaItems.isEmpty()) {
                items = bucket.mediaSet == null ? null : bucket.mediaSet.getItems();
            } else {
                items = bucket.mediaItems;
            }
            if (items != null && !items.isEmpty()) {
                numItems += items.size();
                if (first == null) {
                    // Only the first item found is kept, and it is used only when the total is
                    // exactly one.
                    first = items.get(0);
                }
            }
        }
        if (numItems == 0) {
            return null;
        }
        if (numItems > 1) {
            // Example: buckets of 3 and 2 items give a single line, "5 " followed by the items
            // string.
            return new CharSequence[] { numItems + " " + context.getString(R.string.items) };
        }
        // A date taken of zero or less is shown as unknown rather than formatted as the epoch.
        final String date = first.mDateTakenInMs > 0
                ? DateFormat.getDateTimeInstance().format(new Date(first.mDateTakenInMs))
                : context.getString(R.string.date_unknown);
        return new CharSequence[] { context.getString(R.string.title) + ": " + first.mCaption,
                context.getString(R.string.taken_on) + ": " + date,
                context.getString(R.string.type) + ": " + first.mMimeType };
    }
}
