/*
 * Lists public streams through a DataSourceAdapter fed by an EventListAdapter in public mode. The
 * list shows an empty prompt when a load returns nothing. A context menu toggles following a
 * stream: the server call runs on the worker thread, and the subscribed flag and a toast are
 * updated on the UI thread. Connectivity reports refresh the list when the network comes back.
 * Clicks open a stream's gallery only while connected. Listeners are tied to the lifecycle: the
 * location listener runs from onStart to onStop, and the connectivity listener from onResume to
 * onPause, and is also added in onCreate.
 */
package com.velrerio.activity;

import android.location.Location;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareListActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.ConnectivityReceiver;
import com.velrerio.core.shared.Core;
import com.velrerio.data.LocationHandler;
import com.velrerio.data.NetworkObserver;
import com.velrerio.media.MediaItem;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;

import java.util.ArrayList;

/**
 * The public streams near the user. Started by My Streams for a result: the camera button (and
 * the empty-list prompt) return result code 4 so that My Streams opens the picture chooser.
 */
public class PublicEventListActivity extends LiveShareListActivity implements NetworkObserver,
        LocationHandler.LocationObserver {
    private static final String TAG = "PublicEventListActivity";

    protected DataSourceAdapter mAdapter;
    /**
     * Stays true until the first updateNetworkStatus call, so the first network report never
     * triggers a refresh on its own.
     */
    private boolean mWaitingForFirstNetworkUpdate = true;
    private ConnectivityReceiver mConnectivityReceiver;
    private NetworkInfo mLastNetworkInfo;
    private EventListMenuHandler mMenuHandler;

    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_public;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        EventListAdapter dataSource = new EventListAdapter(this, this, EventListAdapter.ListMode.EVENTLIST_PUBLIC);
        // The one EventListAdapter is passed as both of DataSourceAdapter's source arguments.
        mAdapter = new DataSourceAdapter(this, dataSource, dataSource);

        setContentView(R.layout.event);
        setListAdapter(mAdapter);
        // This list never shows the splash view of the shared layout.
        findViewById(R.id.splashscreenview).setVisibility(View.GONE);

        mConnectivityReceiver = Core.getConnectivityReceiver();
        // Added here and again in every onResume; removed in onPause and again in onDestroy.
        mConnectivityReceiver.addListener(this);

        mMenuHandler = new EventListMenuHandler(this);
        ListView eventListView = getListView();
        registerForContextMenu(eventListView);
        eventListView.setScrollingCacheEnabled(true);
        mAdapter.setOnItemsLoadedListener(new DataSourceAdapter.OnItemsLoadedListener() {
            public void itemsLoaded(DataSourceAdapter adapter, ArrayList<MediaItem> items) {
                // The empty prompt shows only when the loaded list has no items.
                findViewById(R.id.empty_list).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.empty_list).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(4);
                finish();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.stream_menu, menu);
        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info is not an adapter one, the menu still opens, with the follow title
            // from the menu resource.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        MediaItem mediaItem = (MediaItem) getListAdapter().getItem(info.position);
        // The stream is kept in the item's properties, keyed by the Event class. Without one, the
        // title stays as inflated.
        Schema.Event event = (Schema.Event) mediaItem.mProperties.get(Schema.Event.class);
        if (event != null) {
            menu.findItem(R.id.menuitem_follow).setTitle(
                    getString(event.subscribed ? R.string.menuitems_unfollow : R.string.menuitems_follow));
        }
    }

    /**
     * Follows or unfollows the stream on the worker thread; a toast tells the outcome.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "Bad menuInfo: ", e);
            return false;
        }
        // The list's item id is used as the stream id for the server call.
        final long eventId = getListAdapter().getItemId(info.position);
        final MediaItem mediaItem = (MediaItem) getListAdapter().getItem(info.position);
        final Schema.Event event = (Schema.Event) mediaItem.mProperties.get(Schema.Event.class);
        Core.postWorkTask(new Runnable() {
            public void run() {
                // The direction is read from the flag at run time: a subscribed stream is
                // unfollowed, and an unsubscribed one is followed.
                final boolean follow = !event.subscribed;
                final boolean success = LiveShareServerAdapter.setEventAttendance(PublicEventListActivity.this, eventId,
                        follow);
                if (success) {
                    Core.postUiTask(new Runnable() {
                        public void run() {
                            // The flag changes only after the server reports success, so the next
                            // context menu shows the opposite title. On failure there is neither a
                            // change nor a toast.
                            event.subscribed = follow;
                            final String toastString;
                            if (follow) {
                                toastString = getString(R.string.stream_followed_toast1) + " '" + event.name + "'. "
                                        + getString(R.string.stream_followed_toast2);
                            } else {
                                toastString = getString(R.string.stream_unfollowed_toast1) + " '" + event.name + "'. "
                                        + getString(R.string.stream_unfollowed_toast2);
                            }
                            Toast.makeText(PublicEventListActivity.this, toastString, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        return true;
    }

    public boolean wasLastNetworkConnected() {
        // Available or connected both count as connected; a null report, before any has arrived,
        // counts as disconnected.
        return (mLastNetworkInfo != null && (mLastNetworkInfo.isAvailable() || mLastNetworkInfo.isConnected()));
    }

    public void updateNetworkStatus(NetworkInfo networkInfo) {
        // Refreshes only on a change from disconnected to connected.
        if (mConnectivityReceiver.areWeConnected() && !wasLastNetworkConnected() && !mWaitingForFirstNetworkUpdate) {
            mAdapter.refresh();
        }
        // Stored after the check, so the next report is compared with this one. Example: first
        // report (any state) → no refresh; a report while disconnected → no refresh; then a report
        // with areWeConnected() true → refresh.
        mLastNetworkInfo = networkInfo;
        mWaitingForFirstNetworkUpdate = false;
    }

    public void updateLocation(Location location) {
        // The location is only logged.
        Log.d(TAG, "Location Provider: " + (location != null ? location.getProvider() : "null"));
    }

    @Override
    public void onStart() {
        super.onStart();
        LocationHandler.get(this).addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts on every resume, but stops only in onDestroy.
        mConnectivityReceiver.addListener(this);
        mMenuHandler.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        mConnectivityReceiver.removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationHandler.get(this).removeListener(this);
    }

    @Override
    public void onDestroy() {
        // The adapter is shut down before the activity is torn down; the listener removal repeats
        // onPause's.
        mAdapter.shutdown();
        mMenuHandler.stopListening();
        mConnectivityReceiver.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MediaItem item = (MediaItem) getListView().getItemAtPosition(position);
        Schema.Event event = (Schema.Event) item.mProperties.get(Schema.Event.class);
        if (Schema.Event.isValidStream(event)) {
            // Opening a stream needs the network, so offline clicks get a toast instead.
            if (mConnectivityReceiver.areWeConnected()) {
                ActivityLauncher.startGalleryActivity(this, event);
            } else {
                Toast.makeText(this, R.string.eventlist_nonetwork, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Covers items with no Event or with one that isValidStream rejects, such as a stream
            // that is still loading.
            Toast.makeText(this, R.string.eventlist_streamloading_error, Toast.LENGTH_SHORT).show();
        }
    }
}
