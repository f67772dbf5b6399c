/*
 * Shows the home list of streams, built from a list adapter that concatenates a trending source
 * and the event source, plus an empty-list panel that opens the picture chooser and a notification
 * badge count. onCreate builds the adapter and registers this activity as a connectivity and
 * globals observer, and the lifecycle methods add and remove the connectivity, location and menu
 * registrations in matching pairs. A regained network, a changed global option and a successful
 * sign-in each lead to mAdapter.refresh. A worker-thread Runnable fetches notifications and posts
 * the badge text to the UI thread. The context menu follows or unfollows a stream through the
 * server adapter, and onActivityResult routes returning picker results into the create-stream
 * flow.
 */
package com.velrerio.activity;

import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.NotificationsListActivity.NotificationListAdapter;
import com.velrerio.activity.shared.BreadcrumbBar;
import com.velrerio.activity.shared.LiveShareListActivity;
import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.activity.utils.ActivityUtils;
import com.velrerio.activity.utils.IntentUriParser;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AnalyticsManager;
import com.velrerio.core.shared.ConnectivityReceiver;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PollManager;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.LocationHandler;
import com.velrerio.data.NetworkObserver;
import com.velrerio.data.ObjectObserver;
import com.velrerio.data.PersistentGlobals;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Receives three kinds of callbacks: update for globals changes, updateNetworkStatus for
 * connectivity and updateLocation for location fixes.
 */
public class PrivateEventListActivity extends LiveShareListActivity implements ObjectObserver, NetworkObserver,
        LocationHandler.LocationObserver {

    /**
     * Created in onCreate and used by every later lifecycle method and posted task, so none of
     * them may run before onCreate.
     */
    protected DataSourceAdapter                    mAdapter;

    private static final String                    TAG      = "PrivateEventListActivity";
    /**
     * Stays true until the first updateNetworkStatus call, so that first report never triggers a
     * refresh.
     */
    private boolean                                mWaitingForFirstNetworkUpdate = true;
    private ConnectivityReceiver                   mConnectivityReceiver;
    /**
     * The previous network report, kept so that updateNetworkStatus can detect a change from
     * disconnected to connected.
     */
    private NetworkInfo                            mLastNetworkInfo;
    private EventListMenuHandler                   mMenuHandler;

    protected final static int                     CONTEXTMENU_UNFOLLOW       = 0;
    protected final static int                     CONTEXTMENU_FOLLOW         = 1;

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that constructs the activity; onStart sends what 1 when the
     * location provider is off, which opens the location settings.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 1:
                LocationHandler locationHandler = LocationHandler.get(PrivateEventListActivity.this);
                locationHandler.showLocationSettings(PrivateEventListActivity.this);
                break;
            }

        }
    };

    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_home;
    }

    @Override
    public int getBreadcrumbType() {
        return BreadcrumbBar.BREADCRUMB_HOME;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Read before parseIntent but used only after setContentView, because handleSplashScreen
        // needs the inflated splash view.
        final boolean showSplashScreen = ActivityUtils.showSplashScreen(getIntent());

        parseIntent();
        EventListAdapter dataSource = new EventListAdapter(this, this);
        TrendingDataSource trending = new TrendingDataSource(this, this);
        // The same two objects serve as both the data sources and the view builders of the
        // adapter.
        mAdapter = new DataSourceAdapter(this, new ConcatenatedDataSource(trending, dataSource),
                new ConcatenatedViewBuilder(trending, dataSource, trending, dataSource));

        // Must precede handleSplashScreen and every findViewById below, since they look up views
        // in this layout.
        setContentView(R.layout.event);
        setListAdapter(mAdapter);

        handleSplashScreen(showSplashScreen);

        mConnectivityReceiver = Core.getConnectivityReceiver();
        mConnectivityReceiver.addListener(this);

        PersistentGlobals.getGlobals();
        // Changes to the "options" or "longitude" globals call update, which refreshes the list
        // only while connected.
        PersistentGlobals.addObserver(this, "options");
        PersistentGlobals.addObserver(this, "longitude");

        mMenuHandler = new EventListMenuHandler(this);
        ListView eventListView = getListView();
        registerForContextMenu(eventListView);
        eventListView.setScrollingCacheEnabled(true);
        // Shows the empty panel unless at least one loaded item is a MediaSet whose source is the
        // EventListAdapter. For example, a load that returns only the trending set leaves
        // loadedEvents false, so the panel becomes VISIBLE.
        mAdapter.setOnItemsLoadedListener(new DataSourceAdapter.OnItemsLoadedListener() {
            public void itemsLoaded(DataSourceAdapter adapter, ArrayList<MediaItem> items) {
                boolean loadedEvents = false;
                for (MediaItem m : items) {
                    if (!(m instanceof MediaSet)) continue;
                    MediaSet set = (MediaSet) m;
                    if (set.mDataSource instanceof EventListAdapter) {
                        loadedEvents = true;
                        break;
                    }
                }
                findViewById(R.id.empty_list).setVisibility(loadedEvents ? View.GONE : View.VISIBLE);
            }
        });

        // The empty-list panel doubles as the create-stream button.
        LinearLayout createstream = ((LinearLayout) findViewById(R.id.empty_list));
        createstream.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhotoUtils.startPictureChooser(PrivateEventListActivity.this);
            }
        });
        
        if(SessionManager.isSessionValid())
        {
            // The first notification fetch runs on the worker thread 5000 ms after creation, and
            // only with a valid session; request code 14 in onActivityResult reposts the same
            // Runnable.
            Core.getWorkerThreadHandler().postDelayed(mGetNotifications, 5000);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.stream_menu, menu);
        // Check if unfollow or follow option is needed.
        AdapterView.AdapterContextMenuInfo contextMenu;
        // When the menu info is not adapter info, the inflated menu stays as it is, with its
        // default follow title.
        try {
            contextMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException cce) {
            return;
        }

        {
            MediaItem mediaItem = (MediaItem) getListAdapter().getItem(contextMenu.position);
            Schema.Event event = (Schema.Event) mediaItem.mProperties.get(Schema.Event.class);

            if (event != null) {
                // A subscribed stream gets the unfollow title and any other stream gets follow,
                // matching the choice made in onContextItemSelected.
                final int titleResId = event.subscribed ? R.string.menuitems_unfollow
                        : R.string.menuitems_follow;
                final MenuItem mi = menu.findItem(R.id.menuitem_follow);
                mi.setTitle(getString(titleResId));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = null;
        try {
            // A menu without adapter info returns false, so the selection is left to other
            // handlers.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "Bad menuInfo: ", e);
            return false;
        }

        // The server request uses the adapter's item id, while the feed lookup below uses
        // event.eventid.
        final long eventId = getListAdapter().getItemId(menuInfo.position);
        final MediaItem mediaItem = (MediaItem) getListAdapter().getItem(menuInfo.position);
        final Schema.Event event = (Schema.Event) mediaItem.mProperties.get(Schema.Event.class);
        // An entry without an Event, such as the For Now row, is no stream to follow or unfollow.
        if (event == null) {
            return false;
        }
        // The menu item offers follow for an unsubscribed stream and unfollow for the rest.
        final boolean follow = !event.subscribed;

        // The attendance request runs on the worker thread. The toast and list change are posted
        // back to the UI thread only when it succeeds; a failed request shows nothing.
        Core.postWorkTask(new Runnable() {
            public void run() {
                // Issue the request to follow or unfollow the stream.
                boolean success = LiveShareServerAdapter.setEventAttendance(PrivateEventListActivity.this, eventId, follow);
                if (success) {
                    Core.postUiTask(new Runnable() {
                        public void run() {
                            // The subscribed flag changes only after the server reports success,
                            // so the next context menu shows the new title.
                            event.subscribed = follow;
                            // Display follow or unfollow toast.
                            String toastString = PrivateEventListActivity.this.getString(follow ? R.string.stream_followed_toast1 : R.string.stream_unfollowed_toast1) + " '"
                                    + event.name + "'. "
                                    + PrivateEventListActivity.this.getString(follow ? R.string.stream_followed_toast2 : R.string.stream_unfollowed_toast2);
                            Toast.makeText(PrivateEventListActivity.this, toastString, Toast.LENGTH_LONG)
                            .show();
                            MediaFeed feed = mAdapter.getMediaFeed();
                            // A followed stream stays. The set may already be gone from the feed,
                            // so nothing is removed or redrawn when it is null.
                            MediaSet set = feed.getMediaSet(event.eventid);
                            if (!follow && set != null) {
                                feed.removeMediaSet(set);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        return true;
    }

    /**
     * Must run off the UI thread because it makes a network call. A null result or a nonzero
     * returncode leaves the badge untouched; otherwise the count is posted to the UI thread.
     */
    private final Runnable mGetNotifications = new Runnable() {
        public void run() {
            Schema.Notifications result = LiveShareServerAdapter.getNotifications(PrivateEventListActivity.this);
            if (result == null || result.returncode != 0) {
                return;
            }
            int badgeCount = 0;
            if (result != null && result.notification != null) {
                
                final ArrayList<Schema.Notifications.Notification> pendingInvitations = new ArrayList<Schema.Notifications.Notification>();
                

                final ArrayList<NotificationGroup> newAccess = new ArrayList<NotificationGroup>();
                final ArrayList<NotificationGroup> newContent = new ArrayList<NotificationGroup>();
                

                final ArrayList<Schema.Notifications.Notification> notifications = new ArrayList<Schema.Notifications.Notification>();
                notifications.clear();
                notifications.addAll(Arrays.asList(result.notification));
                
                // Only notifications not yet received are counted. An invitation adds one each.
                // Likes and comments (keyed by param2) and added photos (keyed by eventid) add one
                // whenever findGroup returns no matching group.
                for (Schema.Notifications.Notification n : notifications) {
                    if(n.received) continue;
                    switch (n.type) {
                    case NotificationListAdapter.NOTIFICATION_INVITATION:
                        pendingInvitations.add(n);
                        badgeCount++;
                        break;
                    case NotificationListAdapter.NOTIFICATION_PHOTO_LIKED:
                    case NotificationListAdapter.NOTIFICATION_PHOTO_COMMENTED:
                    {
                        // For example, two unreceived likes and one comment on param2 "a", plus
                        // two unreceived photos-added notifications for event 7, make one content
                        // group and one access group, so the badge is 2.
                        NotificationGroup notificationGroup = findGroup(newContent, n.param2);
                        if (notificationGroup == null) {
                            notificationGroup = new NotificationGroup(NotificationGroup.GROUP_MYSTREAMS, n.param2, NotificationGroup.CRITERIATYPE_MEDIAID);
                            newContent.add(notificationGroup);
                            badgeCount++;
                        }
                        break;
                    }
                    case NotificationListAdapter.NOTIFICATION_PHOTOS_ADDED:
                    {
                        NotificationGroup notificationGroup = findGroup(newAccess, String.valueOf(n.eventid));
                        if (notificationGroup == null) {
                            notificationGroup = new NotificationGroup(NotificationGroup.GROUP_MYSTREAMS, String.valueOf(n.eventid), NotificationGroup.CRITERIATYPE_EVENTID);
                            newAccess.add(notificationGroup);
                            badgeCount++;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }

            // The count is capped for display: 150 becomes "99", and 0 is still written as "0".
            final String badgeNumber = String.valueOf(Math.min(99, badgeCount));
            Core.postUiTask(new Runnable() {
                public void run() {
                    // This local TextView hides the outer int of the same name; the text is set
                    // here because views are touched only on the UI thread.
                    TextView badgeCount = (TextView) findViewById(R.id.badge_count);
                    badgeCount.setText(badgeNumber);
                }
            });
        }
    };

    /**
     * Linear search that returns the first group whose criteria string equals the given one, or
     * null when none matches, which is the caller's cue to create a group and bump the badge.
     */
    private NotificationGroup findGroup(ArrayList<NotificationGroup> eventList, String criteria) {
        NotificationGroup notificationGroup = null;
        final Iterator<NotificationGroup> it = eventList.iterator();
        while (it.hasNext()) {
            notificationGroup = it.next();
            if(notificationGroup.getCriteria().equals(criteria)) {
                return notificationGroup;
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics event is logged only for a valid session.
        if (SessionManager.isSessionValid())
            AnalyticsManager.logEvent("LoggedInSession");

        LocationHandler locationHandler = LocationHandler.get(this);
        // Added here and removed in onStop, so location callbacks arrive only while the activity
        // is started.
        locationHandler.addListener(this);
        if (!locationHandler.isProviderEnabled()) {
            // Going through the handler opens the settings after onStart returns instead of from
            // inside it.
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * May be called from another thread, so the refresh, toast and button change are posted to the
     * main thread.
     */
    public void onAuthSucceeded() {
        Core.getMainThreadHandler().post(new Runnable() {
            public void run() {
                mAdapter.refresh();
                Toast.makeText(PrivateEventListActivity.this, R.string.eventlist_loadingstreams, Toast.LENGTH_LONG)
                        .show();
                findViewById(R.id.button_notifications).setVisibility(View.VISIBLE);
            }
        });
    }

    public void onLogout() {
        Core.getMainThreadHandler().post(new Runnable() {
            public void run() {
                // Stops the "EventRefresh" poll group, empties and reloads the adapter, opens the
                // splash activity and finishes this one, all on the main thread.
                PollManager.removeRunnableByGroup("EventRefresh");
                mAdapter.clear();
                mAdapter.refresh();
                ActivityLauncher.startSplashActivity(PrivateEventListActivity.this);
                findViewById(R.id.button_notifications).setVisibility(View.GONE);
                finish();
            }
        });
    }

    // Private Methods
    /**
     * Parse the intent with which this instance was created.
     */
    private void parseIntent() {
        // A share intent goes to create-stream with the parser's action and extras, while the FRE
        // and view-stream types open the gallery directly.
        final IntentUriParser parser = new IntentUriParser(this, getIntent());
        switch (parser.getIntentType()) {
        case INTENTTYPE_SHARE:
            ActivityLauncher.startCreateStreamActivity(this, parser.getAction(), parser.getExtras());
            break;

        case INTENTTYPE_FRE:
            parser.launchGallery(this);
            break;

        case INTENTTYPE_VIEWSTREAM:
            parser.launchGallery(this);
            break;

        case INTENTTYPE_VIEWSTREAM_WITH_TOKEN:
            // The token is handled on the worker thread first, and only then is the gallery opened
            // on the UI thread, so the gallery never opens before handleToken returns.
            Core.postWorkTask(new Runnable() {
                public void run() {
                    parser.handleToken(PrivateEventListActivity.this);
                    Core.postUiTask(new Runnable() {
                        public void run() {
                            parser.launchGallery(PrivateEventListActivity.this);
                        }
                    });
                }
            });
            break;

        default:
            break;
        }
    }

    /**
     * Refresh the data set when connected.
     * 
     * @param object
     */
    public void update(Object object) {
        // The object argument is ignored; any observed change refreshes the list, but only while
        // connected.
        if (mConnectivityReceiver.areWeConnected()) {
            mAdapter.refresh();
        }
    }

    public boolean wasLastNetworkConnected() {
        // A network counts as connected if it is available or connected; a null report, meaning
        // none has been seen yet, counts as disconnected.
        return (mLastNetworkInfo != null && (mLastNetworkInfo.isAvailable() || mLastNetworkInfo.isConnected()));
    }

    public void updateNetworkStatus(NetworkInfo networkInfo) {
        if (mConnectivityReceiver.areWeConnected()) {
            // Refreshes only on a transition. The first call never refreshes; a later call
            // refreshes when the stored report was null or disconnected and the receiver now says
            // connected. For example, a disconnected report followed by a connected one refreshes
            // once. The check reads the receiver, not the networkInfo argument.
            if (!wasLastNetworkConnected() && !mWaitingForFirstNetworkUpdate) {
                mAdapter.refresh();
            }
        }

        // Stored after the check, so the comparison always uses the previous report.
        mLastNetworkInfo = networkInfo;
        mWaitingForFirstNetworkUpdate = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the view-builder sources and stops connectivity callbacks until onResume undoes
        // both.
        mAdapter.pauseViewBuilderDataSources(true);
        mConnectivityReceiver.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // The extra is removed from the activity's intent after the chooser starts, so a later
        // resume does not open it again.
        boolean forCreateStream = intent.getBooleanExtra("forCreateStream", false);
        if (forCreateStream) {
            PhotoUtils.startPictureChooser(PrivateEventListActivity.this);
            intent.removeExtra("forCreateStream");
        }

        // Re-fetches the receiver if it is null before registering again, pairing with the removal
        // in onPause.
        if (mConnectivityReceiver == null) {
            mConnectivityReceiver = Core.getConnectivityReceiver();
        }
        mConnectivityReceiver.addListener(this);

        mAdapter.pauseViewBuilderDataSources(false);
        // Menu listening starts on every resume but stops only in onDestroy.
        mMenuHandler.startListening();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_FIRST_USER with an empty intent before the default handling finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent tempIntent = new Intent();
            setResult(RESULT_FIRST_USER, tempIntent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationHandler locationHandler = LocationHandler.get(this);
        locationHandler.removeListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the refresh poll group and shuts down the adapter before the menu and
        // connectivity listeners are released.
        PollManager.removeRunnableByGroup("EventRefresh");
        mAdapter.shutdown();

        mMenuHandler.stopListening();
        mConnectivityReceiver.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Check for internet presence, 
        // if internet is present, check for session. If session is present proceed.
        // If session is not present, then if the event is public, then proceed.
        MediaItem item = (MediaItem) getListView().getItemAtPosition(position);
        // The trending row opens the public event list instead of a gallery.
        if (item.mId == TrendingDataSource.TRENDING_PHOTOS) {
            ActivityLauncher.startPublicEventListActivity(this);
        } else {
            Schema.Event event = (Schema.Event) (item.mProperties.get(Schema.Event.class));
            // An invalid stream, no network, or a personal stream without a valid session each
            // show a toast; every other valid stream opens its gallery.
            if (Schema.Event.isValidStream(event)) {
                if (mConnectivityReceiver.areWeConnected()) {
                    if (event.isPersonalStream() && !SessionManager.isSessionValid(true)) {
                        Toast.makeText(this, R.string.eventlist_refreshing, Toast.LENGTH_SHORT).show();
                    } else {
                        ActivityLauncher.startGalleryActivity(PrivateEventListActivity.this, event);
                    }
                } else {
                    Toast.makeText(PrivateEventListActivity.this, R.string.eventlist_nonetwork, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PrivateEventListActivity.this, R.string.eventlist_streamloading_error, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // In case of startPictureChooser()
        case 3:
        case 4:
            if (resultCode == RESULT_OK) {
                final String title;
                if (requestCode == 4) {
                    // take a picture 
                    title = "ActionNewPhoto";
                } else {
                    title = "ActionPickExisting";
                }
                ActivityLauncher.startCreateStreamActivity(this, title, (data == null) ? null : data.getData());
            }
            break;

        case 5:
            // Wakes one thread waiting on this activity's monitor, the same monitor updateLocation
            // notifies.
            synchronized (this) {
                notify();
            }
            break;

        case 12:
            if (resultCode == RESULT_OK) {
                // The selection is cleared in a posted UI task rather than inside the result
                // callback.
                Core.postUiTask(new Runnable() {
                    public void run() {
                        getListView().setSelection(AdapterView.INVALID_POSITION);
                    }
                });
            }
            break;
            
        case 13:
        {
            // Reopens the picture chooser only when the returned result code equals 4.
            if(resultCode == 4){
                PhotoUtils.startPictureChooser(this);
            }
        }
        break;
        
        case 14:
            // Refetches the notifications on the worker thread, which updates the badge.
            Core.postWorkTask(mGetNotifications);
        break;
        default:
            break;
        }
    }

    /**
     * A null location wakes no waiter and is only logged as "null".
     */
    public void updateLocation(Location location) {
        // Wake up any thread waiting on this activity for a location.
        if (location != null) {
            synchronized (this) {
                // notify wakes at most one thread waiting on this activity.
                notify();
            }
        }
        Log.d(TAG, "Location Provider: " + (location != null ? location.getProvider() : "null"));
    }

    /**
     * Hides the splash view at once when not requested; otherwise it is hidden 2000 ms later on
     * the main thread.
     */
    private void handleSplashScreen(final boolean showSplashScreen) {
        final View splashScreen = findViewById(R.id.splashscreenview);
        if (!showSplashScreen) {
            splashScreen.setVisibility(View.GONE);
        } else {
            Core.getMainThreadHandler().postDelayed(new Runnable() {
                public void run() {
                    splashScreen.setVisibility(View.GONE);
                }
            }, 2000L);
        }
    }
}
