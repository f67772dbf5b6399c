/*
 * Shows a searchable list of streams. A search passes the typed terms to mListAdapter, shows a
 * loading animation and refreshes mAdapter. The items-loaded callback then hides the animation and
 * sets the results header. The activity also listens to the shared connectivity receiver: it shows
 * a no-network message when offline and reloads when the network returns. Long-pressing a row
 * opens a menu that flips its follow state. The server call runs on a worker task, and the
 * confirmation toast is posted back to the UI thread.
 */
package com.velrerio.activity;

import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.velrerio.activity.DataSourceAdapter.OnItemsLoadedListener;
import com.velrerio.activity.shared.LiveShareListActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.ConnectivityReceiver;
import com.velrerio.core.shared.Core;
import com.velrerio.data.NetworkObserver;
import com.velrerio.media.MediaItem;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.utils.ViewUtils;

import java.util.ArrayList;

public class SearchStreamActivity extends LiveShareListActivity implements NetworkObserver {

	private static final String TAG = "SearchStreamActivity";

	/**
	 * This adapter is the one set on the ListView, so getListAdapter() returns it, and refresh()
	 * and shutdown() go through it.
	 */
	protected DataSourceAdapter mAdapter;
	/**
	 * Holds the search terms and is passed as both of DataSourceAdapter's second and third
	 * constructor arguments.
	 */
	protected EventListAdapter mListAdapter;
	private ConnectivityReceiver mConnectivityReceiver;
	/**
	 * Stays true until the first updateNetworkStatus call, so the first status report can never
	 * trigger a refresh.
	 */
	private boolean mWaitingForFirstNetworkUpdate = true;
	/**
	 * The network info from the previous updateNetworkStatus call; it is null before the first
	 * one.
	 */
	private NetworkInfo mLastNetworkInfo;
	private TextView mCurrentSection;
	private View mContainerView;
	private AnimationDrawable mLoadingAnimationDrawable;
	private ImageView mLoadingImage;

	@Override
	public int getBreadcrumbResource() {
		return R.drawable.title_search;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mListAdapter = new EventListAdapter(SearchStreamActivity.this, EventListAdapter.ListMode.EVENTLIST_SEARCH);
		mAdapter = new DataSourceAdapter(this, mListAdapter, mListAdapter);
		setListAdapter(mAdapter);
		getListView().setScrollingCacheEnabled(true);
		setContentView(R.layout.searchevents);
		// Long-pressing a row now calls onCreateContextMenu.
		registerForContextMenu(getListView());

		mCurrentSection = (TextView) findViewById(R.id.currentSection);
		mLoadingImage = (ImageView) findViewById(R.id.loadingAnimationPlaceholder);
		mLoadingImage.setBackgroundResource(R.drawable.loading_animation);
		// The cast relies on R.drawable.loading_animation inflating to an AnimationDrawable; it is
		// the same object the two setVisible calls and start() act on.
		mLoadingAnimationDrawable = (AnimationDrawable) mLoadingImage.getBackground();
		mContainerView = findViewById(R.id.containerSection);
		// The results header stays hidden until performSearch makes it visible.
		mContainerView.setVisibility(View.GONE);

		// Initialize the connectivity receiver.
		mConnectivityReceiver = Core.getConnectivityReceiver();
		// Registration here is paired with removal in onPause and onDestroy; onResume registers
		// again.
		mConnectivityReceiver.addListener(this);
		final EditText searchText = (EditText) findViewById(R.id.SearchField);
		// Makes the soft keyboard show a search action, which the editor listener below handles.
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; other IME actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(searchText);
					handled = true;
				}
				return handled;
			}
		});
		searchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean handled = false;
				// Only ACTION_DOWN triggers a search, so the key-up of the same Enter press does
				// not search a second time.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					performSearch(searchText);
					handled = true;
				}
				return handled;
			}
		});
		
		final ImageButton searchButton = (ImageButton) findViewById(R.id.SearchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch(searchText);
			}
		});
		
		mAdapter.setOnItemsLoadedListener(new OnItemsLoadedListener() {
			@Override
			public void itemsLoaded(DataSourceAdapter adapter, ArrayList<MediaItem> newItems) {
				// The field is read when loading finishes, not when the search started.
				String searchTerms = searchText.getText().toString();
				// With an empty field, for example during a reload after the network returns, the
				// header and the animation are left as they are.
				if (searchTerms.length() != 0) {
					mLoadingAnimationDrawable.setVisible(false, true);
					mLoadingImage.setVisibility(View.INVISIBLE);
					// A load with zero items shows no_search_results; any other count shows
					// search_results.
					mCurrentSection.setText(getString(newItems.size() == 0 ? R.string.no_search_results
							: R.string.search_results));
				}
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stream_menu, menu);
		AdapterView.AdapterContextMenuInfo info;
		try {
			// If menuInfo is not adapter info, the inflated menu is shown with its default follow
			// title.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		MediaItem mediaItem = (MediaItem) getListAdapter().getItem(info.position);
		// Each MediaItem keeps its Schema.Event in mProperties under the Event class key.
		Schema.Event event = (Schema.Event) mediaItem.mProperties.get(Schema.Event.class);
		int titleRes;
		// A subscribed event offers "unfollow" and an unsubscribed one offers "follow".
		titleRes = event.subscribed ? R.string.menuitems_unfollow : R.string.menuitems_follow;
		MenuItem mi = menu.findItem(R.id.menuitem_follow);
		mi.setTitle(getString(titleRes));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			return false;
		}
		final long eventId = getListAdapter().getItemId(info.position);
		final MediaItem mediaItem = (MediaItem) getListAdapter().getItem(info.position);
		final Schema.Event event = (Schema.Event) mediaItem.mProperties.get(Schema.Event.class);
		// The attendance request runs off the UI thread, and only the toast is posted back to it.
		Core.postWorkTask(new Runnable() {
			@Override
			public void run() {
				// Asks for the opposite of the current state: subscribed true sends false.
				final boolean success = LiveShareServerAdapter.setEventAttendance(SearchStreamActivity.this, eventId,
						!event.subscribed);
				if (success) {
					Core.postUiTask(new Runnable() {
						@Override
						public void run() {
							final String toastString;
							// The wording follows event.subscribed as read here, so true means the
							// request just sent was an unfollow.
							if (event.subscribed) {
								toastString = getString(R.string.stream_unfollowed_toast1) + " '" + event.name + "'. "
										+ getString(R.string.stream_unfollowed_toast2);
							} else {
								toastString = getString(R.string.stream_followed_toast1) + " '" + event.name + "'. "
										+ getString(R.string.stream_followed_toast2);
							}
							Toast.makeText(SearchStreamActivity.this, toastString, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});

		// Returns true as soon as the task is queued; a failed request shows no toast.
		return true;

	}

	private void performSearch(final EditText searchText) {
		CharSequence searchTerms = searchText.getText();
		// Empty or null text does nothing: no terms are set and no refresh happens.
		if (searchTerms != null && searchTerms.length() > 0) {
			// The terms are set before refresh() so that the reload uses them.
			mListAdapter.setSearchTerms(searchTerms != null ? searchTerms.toString() : "");
			mContainerView.setVisibility(View.VISIBLE);
			mLoadingImage.setVisibility(View.VISIBLE);
			mCurrentSection.setText(R.string.searching_streams);
			mLoadingAnimationDrawable.setVisible(true, true);
			mLoadingAnimationDrawable.start();
			ViewUtils.hideSoftKeyboard(this, searchText);
			mAdapter.refresh();
		}
	}

	public boolean wasLastNetworkConnected() {
		// Counts as connected if the last info reported either available or connected.
		return (mLastNetworkInfo != null && (mLastNetworkInfo.isAvailable() || mLastNetworkInfo.isConnected()));
	}

	@Override
	public void updateNetworkStatus(NetworkInfo networkInfo) {
		// The offline check asks the receiver for its current state rather than reading the
		// networkInfo argument.
		if (!mConnectivityReceiver.areWeConnected()) {
			mCurrentSection.setText(R.string.eventlist_nonetwork);
		} else if (!wasLastNetworkConnected() && !mWaitingForFirstNetworkUpdate) {
			// The network is back after being lost and this isn't the first status update, so refresh.
			mAdapter.refresh();
		}
		// Stored after the comparison, so the next call compares against this update.
		mLastNetworkInfo = networkInfo;
		mWaitingForFirstNetworkUpdate = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain or loss, so the animation is started again even while the
		// loading image is invisible.
		mLoadingAnimationDrawable.start();
	};

	@Override
	public void onPause() {
		super.onPause();
		mConnectivityReceiver.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is normally already set in onCreate; this reloads it if it is null.
		if (mConnectivityReceiver == null) {
			mConnectivityReceiver = Core.getConnectivityReceiver();
		}
		mConnectivityReceiver.addListener(this);
	}

	@Override
	public void onDestroy() {
		mAdapter.shutdown();
		mConnectivityReceiver.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MediaItem item = (MediaItem) getListView().getItemAtPosition(position);
		Schema.Event event = (Schema.Event) item.mProperties.get(Schema.Event.class);
		// A valid stream opens the gallery only while connected. Any item clicked offline shows a
		// toast. An invalid stream clicked online does nothing.
		if (Schema.Event.isValidStream(event) && mConnectivityReceiver.areWeConnected()) {
			ActivityLauncher.startGalleryActivity(this, event);
		} else if (!mConnectivityReceiver.areWeConnected()) {
			Toast.makeText(this, "Network unavailable.", Toast.LENGTH_SHORT).show();
		}
	}
}
