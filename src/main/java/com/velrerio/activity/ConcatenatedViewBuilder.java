/*
 * Combines two view builders behind one, sending each MediaSet to the builder that matches the
 * data source the set came from. Only items whose class is exactly MediaSet are handled; anything
 * else gets no view and no population. Pausing or resuming applies to both data sources and is
 * then forwarded to both builders, so any sources they hold follow too.
 */
package com.velrerio.activity;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.velrerio.activity.DataSourceAdapter.ViewBuilder;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;

public class ConcatenatedViewBuilder implements ViewBuilder {
    final ViewBuilder mFirst, mSecond;
    final DataSource mFirstDataSource, mSecondDataSource;

    public ConcatenatedViewBuilder(final ViewBuilder first, final ViewBuilder second, final DataSource firstDataSource, final DataSource secondDataSource) {
        mFirst = first;
        mSecond = second;
        mFirstDataSource = firstDataSource;
        mSecondDataSource = secondDataSource;
    }

    public View createView(Context context, BaseAdapter adapter, MediaItem item) {
        View view = null;
        // An exact class match is required, so MediaSet subclasses and other items fall through
        // and return null.
        if (item.getClass().equals(MediaSet.class)) {
            final MediaSet set = (MediaSet) item;
            // The source is compared by reference. Any set not from the first source, whatever its
            // source, goes to the second builder.
            final ViewBuilder builder = set.mDataSource == mFirstDataSource ? mFirst : mSecond;
            view = builder.createView(context, adapter, item);
        }
        return view;
    }

    public void populateView(Context context, View view, MediaItem item) {
        if (item.getClass().equals(MediaSet.class)) {
            final MediaSet set = (MediaSet) item;
            final ViewBuilder builder = set.mDataSource == mFirstDataSource ? mFirst : mSecond;
            builder.populateView(context, view, item);
        }
    }

    public void pauseDataSources(boolean pause) {
        if (pause) {
            mFirstDataSource.pause();
            mSecondDataSource.pause();
        } else {
            mFirstDataSource.resume();
            mSecondDataSource.resume();
        }
        // Forwarded after this builder's own two sources have been paused or resumed.
        mFirst.pauseDataSources(pause);
        mSecond.pauseDataSources(pause);
    }
}
