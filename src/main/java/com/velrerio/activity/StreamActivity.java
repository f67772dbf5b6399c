/*
 * Shows one event's stream as a grid drawn in a RenderView. onCreate reads the event from the
 * intent and checks it, builds the HUD and the GridLayer on top of the view, and picks the grid's
 * data source by consumption mode. The lifecycle callbacks pass resume, pause, stop and shutdown
 * on to the view, the grid and its data source, all set up in onCreate. Photo results for request
 * codes 3 and 4 become media items, which are uploaded through either the demo data source or the
 * live share service.
 */
package com.velrerio.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.constants.Constants;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.demo.TMobileDataSource;
import com.velrerio.demo.VodafoneDataSource;
import com.velrerio.media.DataSource;
import com.velrerio.media.GalleryHudLayer;
import com.velrerio.media.GridLayer;
import com.velrerio.media.GridLayoutInterface;
import com.velrerio.media.HudLayer;
import com.velrerio.media.LocalDataSource;
import com.velrerio.media.MediaItem;
import com.velrerio.media.RenderView;
import com.velrerio.network.Schema.ActivityItem;
import com.velrerio.network.Schema.Event;

public class StreamActivity extends LiveShareActivity {
    private static final String TAG = "StreamActivity";
    private RenderView mRenderView = null;
    private HudLayer mHud = null;
    private GridLayer mGridLayer = null;
    /**
     * The event taken from the currentEvent intent extra. Photos uploaded from onActivityResult
     * are attached to it.
     */
    private Event mCurrentEvent;

    /**
     * The full-screen grid state shows the photo title. Any other state, or no grid yet, shows the
     * stream title.
     */
    @Override
    public int getBreadcrumbResource() {
        return (mGridLayer == null ? R.drawable.title_stream
                : (mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN) ? R.drawable.title_photo
                        : R.drawable.title_stream);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent, or without a valid stream event, the activity finishes before any
        // view exists. mRenderView and mGridLayer then stay null, which is what the null checks in
        // onStop, onDestroy and onConfigurationChanged handle.
        if (intent == null) {
            Log.d(TAG, "No intent passed to Gallery.");
            finish();
            return;
        }

        mCurrentEvent = (Event) intent.getSerializableExtra("currentEvent");
        if (!Event.isValidStream(mCurrentEvent)) {
            Log.d(TAG, "Invalid event passed to Gallery.");
            finish();
            return;
        }

        // The stream source is built with the event before the mode is checked, because both the
        // normal path and one consumption mode use it.
        StreamDataSource streamDataSource = new StreamDataSource(this);

        streamDataSource.setSelectedEvent(mCurrentEvent);

        mRenderView = new RenderView(this);
        // Two demo consumption modes get the gallery HUD. Every other case, including the
        // remaining consumption mode, gets a stream HUD tied to this event.
        if (App.isConsumptionMode()
                && (App.getConsumptionMode() == Constants.Demo.TMOBILE || App.getConsumptionMode() == Constants.Demo.VODAFONE)) {
            mHud = new GalleryHudLayer(this);
        } else {
            mHud = new StreamHudLayer(this, mCurrentEvent);
        }
        // The two sizes are given in density-independent units and scaled to pixels, so at a
        // density of 2.0 they become 192 and 144.
        mGridLayer = new GridLayer(this, (int) (96.0F * PixelDensity.PIXEL_DENSITY),
                (int) (72.0F * PixelDensity.PIXEL_DENSITY),
                new GridLayoutInterface(4), mHud, mRenderView);
        mRenderView.setRootLayer(mGridLayer);

        if (App.isConsumptionMode()) {
            // In consumption mode each demo mode brings its own data source, built with fixed
            // arguments. The itemuri and mediaitem extras are read only outside this mode.
            switch (App.getConsumptionMode()) {
            case NVIDIA:
                mGridLayer.setDataSource(streamDataSource);
                break;
            case TMOBILE:
                TMobileDataSource tmobileDataSource = new TMobileDataSource(this, "15555550100", "abcd");
                mGridLayer.setDataSource(tmobileDataSource);
                break;
            case VODAFONE:
                VodafoneDataSource vfDataSource = new VodafoneDataSource(this, "test.user", "testpass");
                mGridLayer.setDataSource(vfDataSource);
                break;
            }
        } else {
            mGridLayer.setDataSource(streamDataSource);

            // Check to see if we were passed a hint as to what we should show
            // first.
            if (intent.getExtras().containsKey("itemuri")) {
                // TODO: Support initial selection for streams.
                Log.w(TAG, "StreamActivity does not yet support selection via itemuri extra. Request ignored.");
            }
            // A mediaitem extra opens the photo viewer on top of the stream at once, while this
            // activity is still setting up its grid.
            if (intent.getExtras().containsKey("mediaitem")) {
                ActivityItem mediaItem = (ActivityItem) intent.getSerializableExtra("mediaitem");
                ActivityLauncher.startPhotoViewerActivity(this, mediaItem);
            }
        }
        if (Event.isValidStream(mCurrentEvent)) {
            mGridLayer.setViewIntent(true, mCurrentEvent.name);
        }

        setContentView(mRenderView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRenderView != null) {
            mRenderView.onResume();
        }
        mGridLayer.getDataSource().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRenderView != null) {
            mRenderView.onPause();
        }
        mGridLayer.getDataSource().pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGridLayer != null) {
            mGridLayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        // The data source is shut down before the grid that holds it, and the view last. The
        // fields are cleared afterwards so that later callbacks see null.
        if (mGridLayer != null) {
            DataSource source = mGridLayer.getDataSource();
            if (source != null) {
                source.shutdown();
            }
            mGridLayer.shutdown();
        }
        if (mRenderView != null) {
            mRenderView.shutdown();
            mRenderView = null;
        }
        mGridLayer = null;
        mHud = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mGridLayer != null) {
            // After a configuration change the grid is marked dirty and a render is requested, so
            // the view draws again under the new configuration.
            mGridLayer.markDirty(30);
        }
        if (mRenderView != null) {
            mRenderView.requestRender();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The render view gets each key first, and the base activity sees it only if the view did
        // not handle it.
        boolean handled = mRenderView.onKeyDown(keyCode, event);
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
            case 4: {
                // PhotoUtils turns the result into a uri string. Null means there is nothing to
                // upload, and a uri that cannot become a media item shows an error toast instead.
                String uri = PhotoUtils.handleResult(this, requestCode, resultCode, data);
                if (uri != null) {
                    MediaItem item = LocalDataSource.createMediaItemFromUri(this, Uri.parse(uri), 0);
                    if (item == null) {
                        Toast.makeText(this, R.string.partywall_photoupload_error, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (App.isConsumptionMode() && App.getConsumptionMode() == Constants.Demo.VODAFONE) {
                        // The cast holds because in this mode onCreate gave the grid the matching
                        // demo data source. Every other case uploads the item to the current event
                        // through the live share service.
                        VodafoneDataSource vDs = (VodafoneDataSource) mGridLayer.getDataSource();
                        if (vDs != null)
                            vDs.uploadPhotoToVodaFone(item);
                    } else
                        Core.getLiveshareService().uploadImage(this, mCurrentEvent, item.toUploadItem(), null);
                }
                break;
            }
        }
    }
}
