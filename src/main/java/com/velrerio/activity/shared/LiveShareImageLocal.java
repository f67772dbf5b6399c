/*
 * Plain mutable record of a locally stored image with its upload id, event details, deleted flag
 * and upload state.
 */
package com.velrerio.activity.shared;

public class LiveShareImageLocal {
    public static final int STATE_UPLOADING = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAIL = 2;
    public static final int STATE_NOT_UPLOADED = -1;
    public long id;
    public String filepath;
    public String tag;
    public String title;
    public boolean deleted;
    public long time;
    public int orientation;
    public String uploadid;
    public String eventimgurl;
    public String eventtitle;
    /**
     * Defaults to 0, which is STATE_UPLOADING rather than STATE_NOT_UPLOADED (-1).
     */
    public int state;
}
