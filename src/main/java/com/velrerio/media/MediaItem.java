/*
 * A plain holder of public fields describing one item; it derives its media type from the mime
 * type and can turn itself into an UploadItem.
 */
package com.velrerio.media;

import com.velrerio.network.UploadItem;

import java.util.HashMap;

/**
 * One photo (or video) of a stream or of the phone. Server items carry their URIs, local items
 * their file path and MediaStore id.
 */
public class MediaItem {
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    public long mId = -1;
    public long mUserID;
    public long mDateTakenInMs;
    public String mCaption;
    public String mDescription;
    public String mInsetImageUri;
    public String mThumbnailUri;
    public String mContentUri;
    public String mScreennailUri;
    public String mFilePath;
    public String mMimeType;
    public double mLatitude;
    public double mLongitude;
    public int mRotation;
    public int mRanking;
    public int mMyRanking;
    public int mCommentCount;
    public MediaSet mParentMediaSet;
    /**
     * Extra values keyed by class, one value per key.
     */
    public final HashMap<Class<?>, Object> mProperties = new HashMap<Class<?>, Object>();

    public int getMediaType() {
        // A null mime type, or any that is not video, counts as an image.
        return (mMimeType != null && mMimeType.startsWith("video/")) ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    public UploadItem toUploadItem() {
        // Only the file path, id and rotation are carried over; the first constructor argument is
        // left null.
        UploadItem item = new UploadItem(null, mFilePath);
        item.setId(mId);
        item.setOrientation(mRotation);
        return item;
    }
}
