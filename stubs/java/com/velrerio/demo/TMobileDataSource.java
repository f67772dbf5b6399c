// Stand-in for the carrier photo service of the T-Mobile demo mode, which can't be had here: the
// account's album is offered as one empty set, so that StreamActivity runs in that mode.
package com.velrerio.demo;

import android.content.Context;

import com.velrerio.data.DiskCache;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaSet;

import java.util.ArrayList;

public class TMobileDataSource implements DataSource {
    private final String mPhone;

    public TMobileDataSource(Context context, String phone, String password) {
        mPhone = phone;
    }

    public void loadMediaSets(MediaFeed feed, int start, int end) {
        if (start == 0) {
            MediaSet set = feed.addMediaSet(mPhone.hashCode(), this);
            set.mCaption = mPhone;
            set.generateTitle(true);
        }
    }

    public void loadItemsForSet(MediaFeed feed, MediaSet parentSet, int start, int end) {
    }

    public void refresh(MediaFeed feed, String[] databaseUris) {
    }

    public boolean performOperation(int operation, ArrayList<MediaBucket> mediaBuckets, Object data) {
        return false;
    }

    public String[] getDatabaseUris() {
        return null;
    }

    public DiskCache getThumbnailCache() {
        return null;
    }

    public void shutdown() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
