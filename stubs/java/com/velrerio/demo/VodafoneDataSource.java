// Stand-in for the carrier photo service of the Vodafone demo mode, which can't be had here: the
// account's album is one set holding the photos uploaded to it in this run, so that
// StreamActivity runs in that mode.
package com.velrerio.demo;

import android.content.Context;

import com.velrerio.data.DiskCache;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;

import java.util.ArrayList;

public class VodafoneDataSource implements DataSource {
    private final String mUser;
    private MediaFeed mFeed;
    private MediaSet mAlbum;

    public VodafoneDataSource(Context context, String user, String pass) {
        mUser = user;
    }

    public synchronized boolean uploadPhotoToVodaFone(MediaItem item) {
        if (mAlbum == null) {
            return false;
        }
        mFeed.addItemToMediaSet(item, mAlbum, true);
        mFeed.updateListener(true);
        return true;
    }

    public synchronized void loadMediaSets(MediaFeed feed, int start, int end) {
        if (start == 0) {
            mFeed = feed;
            mAlbum = feed.addMediaSet(mUser.hashCode(), this);
            mAlbum.mCaption = mUser;
            mAlbum.generateTitle(true);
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
