/*
 * Shows local images with their upload state through a DataSourceAdapter, with ImageListAdapter
 * passed as both of its sources. On resume the list refreshes and its data sources are unpaused;
 * on pause they are paused; on destroy the adapter shuts down. Clicking a row opens an uploaded
 * image in a viewer or starts the upload again.
 */
package com.velrerio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.velrerio.activity.shared.LiveShareImageLocal;
import com.velrerio.activity.shared.LiveShareListActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.media.MediaItem;
import com.velrerio.network.LiveShareServerAdapterEx2;
import com.velrerio.utils.ViewUtils;

public class ImageListActivity extends LiveShareListActivity {
    protected DataSourceAdapter mAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ImageListAdapter source = new ImageListAdapter(this);
        // The same object is passed for both source arguments.
        mAdapter = new DataSourceAdapter(this, source, source);

        setContentView(R.layout.image);
        getListView().setFastScrollEnabled(true);
        getListView().setScrollingCacheEnabled(true);

        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        mAdapter.notifyDataSetChanged();
        mAdapter.pauseViewBuilderDataSources(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        mAdapter.pauseViewBuilderDataSources(true);
    }

    @Override
    public void onDestroy() {
        // Shut down before the activity's own teardown runs.
        mAdapter.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MediaItem item = (MediaItem) getListView().getItemAtPosition(position);

        // Row properties are keyed by class; rows without a local-image entry ignore clicks.
        final LiveShareImageLocal image = (LiveShareImageLocal) item.mProperties
                .get(LiveShareImageLocal.class);

        if (image != null) {
            // Uploaded: open the image from the media store; any state but uploading: upload it again.
            if (image.state == LiveShareImageLocal.STATE_SUCCESS) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The media-store ID is appended to the external images content URI, so ID 42
                // gives that URI followed by /42.
                intent.setData(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/"
                        + image.id));

                startActivity(intent);
            } else if (image.state != LiveShareImageLocal.STATE_UPLOADING) {
                // Reset to uploading before caching and refreshing, so the row shows the new state
                // and further clicks do nothing until the upload changes it.
                image.state = LiveShareImageLocal.STATE_UPLOADING;

                final LiveShareServerAdapterEx2 service = Core.getLiveshareService();
                // The new uploading state is written to the cache before the list refresh and
                // before the upload is queued.
                service.writeAllImagesToCache();
                ViewUtils.safeNotifyDataSetChanged(mAdapter);
                // The upload runs on the worker thread, and mAdapter is passed in along with the
                // image.
                Core.getWorkerThreadHandler().post(new Runnable() {
                    public void run() {
                        service.uploadImage(ImageListActivity.this, image, mAdapter);
                    }
                });
                ViewUtils.safeNotifyDataSetChanged(mAdapter);
            }

        }

    }
}
