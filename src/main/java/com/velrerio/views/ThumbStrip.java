/*
 * Shows a horizontal row of square thumbnails for activity items, with the newest updatedatetime
 * first, and passes clicks on them to an OnThumbClickListener. setItems is the entry point: it
 * sorts the new list, reuses the views of known mediaids after updateItem refreshes their counts,
 * creates views for new items through addNewItem, and removes the views of items that were dropped
 * or deleted. mItems maps each mediaid to its item and view. The order of children in mRootView
 * follows the sorted order. Neighbouring thumbnails are separated by mSpacing, and the first
 * thumbnail has no left margin.
 */
package com.velrerio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.network.Schema;
import com.velrerio.views.shared.ItemThumbnail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ThumbStrip extends HorizontalScrollView {
    private OnThumbClickListener mThumbClickListener;
    /**
     * Keyed by mediaid, and holds only items that currently have a view in mRootView.
     */
    private HashMap<Long, Item>  mItems          = new HashMap<Long, Item>();
    private LinearLayout         mRootView;
    private Context              mContext;
    private int                  mSpacing;

    /**
     * The cast assumes the clicked view is an ItemThumbnail, which holds because this listener is
     * only attached in addNewItem.
     */
    private OnClickListener      mItemClicked    = new OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         if (mThumbClickListener != null) {
                                                             mThumbClickListener.onThumbClick((ItemThumbnail) v);
                                                         }
                                                     }
                                                 };

    private class Item {
        private Schema.ActivityItem mItem;
        private View         mView;

        private Item(Schema.ActivityItem item, View view) {
            mItem = item;
            mView = view;
        }
    }

    public interface OnThumbClickListener {
        public void onThumbClick(ItemThumbnail thumbnail);
    }

    public ThumbStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ThumbStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ThumbStrip(Context context) {
        super(context);
        initView(context);
    }

    protected void initView(Context context) {
        mContext = context;
        this.setHorizontalFadingEdgeEnabled(false);
        // Passing true attaches the inflated layout to this scroll view, and the layout must
        // contain a LinearLayout with id thumb_container.
        LayoutInflater.from(context).inflate(R.layout.thumbstrip, this, true);
        mRootView = (LinearLayout) findViewById(R.id.thumb_container);
        // The value is truncated toward zero: a density of 1.5 gives 3 pixels, and a density of
        // 1.33 gives 2 pixels (from 2.66).
        mSpacing = (int) (2 * PixelDensity.PIXEL_DENSITY);
    }

    public void setItems(ArrayList<Schema.ActivityItem> newItems) {
        // The caller's list is sorted in place, newest first.
        Collections.sort(newItems, new ItemComparator());
        // Old entries move to temp. Anything still there after the loop, either absent from
        // newItems or deleted, loses its view. The views of the entries in mItems take the first
        // mItems.size() places, in the order of newItems; the views still to be removed follow them.
        HashMap<Long, Item> temp = mItems;
        mItems = new HashMap<Long, Item>();

        for (int i = 0; i < newItems.size(); i++) {
            Schema.ActivityItem item = newItems.get(i);
            Item tmpItem = temp.get(item.mediaid);
            if (tmpItem == null) {
                // Add a new item; a deleted one gets no view.
                if (!item.isDeleted()) {
                    // Passing mItems.size() as the position puts the new view directly after the
                    // views already placed; for example, the third item kept so far goes to index
                    // 2.
                    View view = addNewItem(item, mItems.size());
                    mItems.put(item.mediaid, new Item(item, view));
                }
            } else {
                // Merely update the view.
                if (updateItem(item, tmpItem)) {
                    // Transfer over to the new list, moving the view to its place in the order.
                    temp.remove(item.mediaid);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tmpItem.mView.getLayoutParams();
                    // Only the first view placed gets a left margin of 0; every later view gets
                    // mSpacing, which makes the gap between neighbours.
                    lp.setMargins(mItems.isEmpty() ? 0 : mSpacing, mSpacing, 0, mSpacing);
                    // A view can have only one parent, so it is removed before being added again
                    // at index mItems.size(), which moves it into sorted position.
                    mRootView.removeView(tmpItem.mView);
                    mRootView.addView(tmpItem.mView, mItems.size(), lp);
                    mItems.put(item.mediaid, tmpItem);
                }
            }
        }

        // Remove remaining views from 'temp'.
        for(Map.Entry<Long, Item> e : temp.entrySet()) {
            // Entries left here are deleted items, for which updateItem returned false, or
            // mediaids that no longer appear in newItems.
            mRootView.removeView(e.getValue().mView);
        }

    }

    private View addNewItem(Schema.ActivityItem item, int position) {
        // Thumbnails are square, with a side equal to the container height less one spacing.
        // Before the strip is laid out, the height its layout gives it is used.
        int size = (mRootView.getHeight() > 0 ? mRootView.getHeight() : getLayoutParams().height) - mSpacing;
        ItemThumbnail thumbnail = new ItemThumbnail(mContext);
        thumbnail.setItem(item);
        thumbnail.setOnClickListener(mItemClicked);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins((position == 0) ? 0 : mSpacing, mSpacing, 0, mSpacing);
        mRootView.addView(thumbnail, position, lp);

        // When a thumbnail is inserted at index 0, the previous first child moves to index 1 with
        // its left margin still 0, so it is given mSpacing. The cast assumes the child is an
        // ItemThumbnail.
        if (position == 0) {
            ItemThumbnail nextThumbnail = (ItemThumbnail) mRootView.getChildAt(1);
            if (nextThumbnail != null) {
                LinearLayout.LayoutParams nextParams = (LinearLayout.LayoutParams) nextThumbnail.getLayoutParams();
                nextParams.setMargins(mSpacing, mSpacing, 0, mSpacing);
                nextThumbnail.setLayoutParams(nextParams);
            }
        }
        return thumbnail;
    }

    /**
     * Returns false for a deleted item so that setItems leaves it in temp for removal. Otherwise
     * it copies ranking and commentcount into the stored item and the thumbnail, only when they
     * have changed, and returns true.
     */
    private boolean updateItem(Schema.ActivityItem item, Item entry) {
        boolean keep = false;
        if (item.isDeleted()) {
            keep = false; // Definitely Remove this view.
        } else {
            ItemThumbnail thumbnail = (ItemThumbnail) entry.mView;
            if (item.ranking != entry.mItem.ranking) {
                entry.mItem.ranking = item.ranking;
                thumbnail.setLikesCount(item.ranking);
            }
            if (item.commentcount != entry.mItem.commentcount) {
                entry.mItem.commentcount = item.commentcount;
                thumbnail.setCommentCount(item.commentcount);
            }
            // Keep this item.
            keep = true;
        }
        return keep;
    }

    /**
     * Only margins and sizes set after this call use the new value; thumbnails already laid out
     * keep their old margins.
     */
    public void setSpacing(int spacing) {
        mSpacing = spacing;
    }

    public int getSpacing() {
        return mSpacing;
    }

    public void setThumbClickListener(OnThumbClickListener listener) {
        this.mThumbClickListener = listener;
    }

    public OnThumbClickListener getThumbClickListener() {
        return mThumbClickListener;
    }

    /**
     * Orders items by descending updatedatetime. For example, 200 against 100 gives -1, so the
     * item with 200 comes first. Equal times give 0, and because Collections.sort is stable, such
     * items keep their input order.
     */
    private class ItemComparator implements Comparator<Schema.ActivityItem> {
        @Override
        public int compare(Schema.ActivityItem lhs, Schema.ActivityItem rhs) {
            int result;
            if (lhs.updatedatetime == rhs.updatedatetime) {
                result = 0;
            } else {
                result = lhs.updatedatetime > rhs.updatedatetime ? -1 : 1;
            }
            return result;

        }
    }
}
