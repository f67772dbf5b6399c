/*
 * Shows one item's thumbnail with comment and like badges, bound to either a media preview or an
 * activity item but never both at once. Each setItem overload stores the item, picks its URL for
 * the requested resolution and passes it to updateThumbAndOverlay, which sets visibility, shows
 * the placeholder, starts the image decode and then calls updateOverlay for the badges. The count
 * setters write the new number back into the bound item before redrawing the overlay. Placeholder
 * and badge bitmaps are static, so every instance shares them.
 */
package com.velrerio.views.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.network.Schema;

/**
 * A view which shows the thumbnail of a media preview or activity item, with
 * badges for its comment and like counts.
 */
public class ItemThumbnail extends FrameLayout {
    private static final String TAG = "ItemThumbnail";
    /**
     * Decoded lazily by the first instance's initView and reused by all later ones.
     */
    private static Bitmap sPlaceholder;
    private static Bitmap sCommentsBadge, sLikesBadge;
    public ItemThumbnail(Context context) {
        super(context);
        initView(context);
    }
    public ItemThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public ItemThumbnail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    private void initView(Context context) {
        if (sPlaceholder == null) {
            sPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.preview_placeholder);
        }
        if (sCommentsBadge == null) {
            sCommentsBadge = BitmapFactory.decodeResource(getResources(), R.drawable.overlay_comment);
        }
        if (sLikesBadge == null) {
            sLikesBadge = BitmapFactory.decodeResource(getResources(), R.drawable.overlay_thumbsup);
        }
        LayoutInflater.from(context).inflate(R.layout.item_thumb, this, true);
        mThumb = (ImageView)findViewById(R.id.preview_thumb);
        mThumb.setImageBitmap(sPlaceholder);
        mBackground = (LinearLayout)findViewById(R.id.overlay_background);
        mCommentsBadge = (ImageView)findViewById(R.id.overlay_comments);
        mCommentsBadge.setImageBitmap(sCommentsBadge);
        mCommentCount = (TextView)findViewById(R.id.overlay_commentcount);
        mLikesBadge = (ImageView)findViewById(R.id.overlay_thumbsup);
        mLikesBadge.setImageBitmap(sLikesBadge);
        mLikes = (TextView)findViewById(R.id.overlay_likes);
    }
    /**
     * Uses one padding value on all four sides, so the background resource shows as an even border
     * around the content.
     */
    public void setGlow(int resid, int padding) {
        setBackgroundResource(resid);
        setPadding(padding, padding, padding, padding);
    }
    /**
     * Only affects later one-argument setItem calls; an item already bound is not reloaded.
     */
    public void setRequestedSize(Schema.RequestedResolution size) {
        mRequestedResolution = size;
    }
    /**
     * A bound preview item takes precedence; with no item bound the call does nothing.
     */
    public void setCommentCount(int count) {
        if (mPreviewItem != null) {
            mPreviewItem.commentcount = count;
            updateOverlay(count, mPreviewItem.ranking);
        } else if (mActivityItem != null) {
            mActivityItem.commentcount = count;
            updateOverlay(count, mActivityItem.ranking);
        }
    }
    /**
     * The likes count is stored in the item's ranking field, which updateOverlay shows as the
     * likes number.
     */
    public void setLikesCount(int count) {
        if (mPreviewItem != null) {
            mPreviewItem.ranking = count;
            updateOverlay(mPreviewItem.commentcount, count);
        } else if (mActivityItem != null) {
            mActivityItem.ranking = count;
            updateOverlay(mActivityItem.commentcount, count);
        }
    }
    public Schema.MediaPreviewRsp.MediaPreview getPreviewItem() {
        return mPreviewItem;
    }
    public void setItem(Schema.MediaPreviewRsp.MediaPreview item) {
        setItem(item, mRequestedResolution);
    }
    public void setItem(Schema.MediaPreviewRsp.MediaPreview item, Schema.RequestedResolution r) {
        // Passing the same non-null item again is skipped, while null passes through, unbinds the
        // item and hides the view.
        if (mPreviewItem != null && item == mPreviewItem) {
            // Nothing to do.
            return;
        }
        // Switching kinds needs a prior setItem with a null activity item; otherwise this throws.
        if (mActivityItem != null) {
            throw new IllegalStateException("Already set an ActivityItem; set it to null first.");
        }
        mPreviewItem = item;
        String thumbUrl = null;
        // Only logs; the URL below is still chosen with r.
        if (mRequestedResolution != Schema.RequestedResolution.LOW_DENSITY_THUMB) {
            Log.w(TAG, "Requested a specific resolution for MediaPreview but we don't support that yet.");
        }
        if (item != null) {
            thumbUrl = item.getContentUrl(r);
        }
        if (item != null) {
            updateThumbAndOverlay(thumbUrl, item.commentcount, item.ranking, item.isDeleted());
        } else {
            updateThumbAndOverlay(null, 0, 0, false);
        }
    }
    public Schema.ActivityItem getActivityItem() {
        return mActivityItem;
    }
    public void setItem(Schema.ActivityItem item) {
        setItem(item, mRequestedResolution);
    }
    public void setItem(Schema.ActivityItem item, Schema.RequestedResolution r) {
        if (mActivityItem != null && item == mActivityItem) {
            // Nothing to do.
            return;
        }
        if (mPreviewItem != null) {
            throw new IllegalStateException("Already set a PreviewItem; set it to null first.");
        }
        mActivityItem = item;
        String thumbUrl = null;
        if (item != null) {
            thumbUrl = item.getContentUrl(r);
        }
        if (item != null) {
            updateThumbAndOverlay(thumbUrl, item.commentcount, item.ranking, item.isDeleted());
        } else {
            updateThumbAndOverlay(null, 0, 0, false);
        }
    }
    private void updateThumbAndOverlay(String thumburl, long commentcount, long ranking, boolean deleted) {
        // A deleted item hides the whole view and leaves the thumbnail and badges as they were.
        if (deleted) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // The pending decode for mThumb is removed and the placeholder set before any new
            // decode starts, so the old item's image is not left showing while the new one loads.
            Core.getImageDecoder().removePendingDecode(mThumb);
            mThumb.setImageBitmap(sPlaceholder);

            // If we have a thumbUrl, then we're going to load it. if not, then
            // we need to hide.
            if (thumburl != null) {
                Core.getImageDecoder().decodeImage(mThumb, thumburl, null, false, false);
            }

            // A null URL, such as after setItem(null), hides both this view and the thumbnail even
            // though the view was just made visible.
            setVisibility(thumburl == null ? GONE : VISIBLE);
            mThumb.setVisibility(thumburl == null ? GONE : VISIBLE);
            updateOverlay(commentcount, ranking);
        }
    }
    private void updateOverlay(long commentcount, long ranking) {
        // Each badge follows its own count: with 0 comments and 3 likes the background and likes
        // badge show with text 3, while the comment badge is hidden and its text empty.
        final boolean needsOverlay = ranking > 0 || commentcount > 0;
        mBackground.setVisibility(needsOverlay ? VISIBLE : GONE);

        mCommentsBadge.setVisibility(commentcount <= 0 ? GONE : VISIBLE);
        mCommentCount.setText(commentcount > 0 ? String.valueOf(commentcount) : "");
        mLikesBadge.setVisibility(ranking <= 0 ? GONE : VISIBLE);
        mLikes.setText(ranking > 0 ? String.valueOf(ranking) : "");
    }
    private LinearLayout mBackground;
    private ImageView mCommentsBadge;
    private ImageView mLikesBadge;
    private TextView mCommentCount;
    private TextView mLikes;
    private ImageView mThumb;
    private Schema.MediaPreviewRsp.MediaPreview mPreviewItem;
    /**
     * Defaults to LOW_DENSITY_THUMB, the only value preview setItem calls accept without a warning
     * log.
     */
    private Schema.RequestedResolution mRequestedResolution = Schema.RequestedResolution.LOW_DENSITY_THUMB;
    private Schema.ActivityItem mActivityItem;
}
