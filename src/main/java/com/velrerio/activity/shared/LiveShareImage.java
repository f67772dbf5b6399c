/*
 * Mutable record of one image's file, orientation, time, tag and upload state, where each instance
 * owns its own single-connection HTTP manager.
 */
package com.velrerio.activity.shared;

import com.velrerio.network.LiveShareServerAdapterEx2;

import org.apache.http.impl.conn.SingleClientConnManager;

public class LiveShareImage {
    public static final int STATE_UPLOADING = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAIL = 2;
    public long id;
    public String flickrId;
    public String filepath;
    public int orientation;
    public long time;
    /**
     * Java's default of 0 equals STATE_UPLOADING until assigned.
     */
    public int state;
    public String tag;
    public SingleClientConnManager connectionManager;
    public LiveShareImage() {
        // Built from the adapter's shared static HTTP params and scheme registry.
        this.connectionManager = new SingleClientConnManager(LiveShareServerAdapterEx2.HTTP_PARAMS, LiveShareServerAdapterEx2.SCHEME_REGISTRY);
        this.tag = "1";
    }
}
