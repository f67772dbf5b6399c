/*
 * Shows a user's profile, from Intent extras for another user or from the session for one's own.
 * onCreate resolves the user id, name and picture URL and finishes at once if there is no id. It
 * then wires the views, which differ between one's own profile and someone else's. Each onResume
 * posts loadProfile to the worker thread, and onPause cancels it if it has not started yet.
 * loadProfile fetches recent items and streams and hands them to the UI thread, where they fill
 * the thumb strip and StreamsAdapter.
 */
package com.velrerio.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.activity.shared.LiveShareListActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.views.ThumbStrip;
import com.velrerio.views.shared.ItemThumbnail;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * A user's profile: picture, name, recent photos and recent streams, and a button to start a
 * stream with them. Without a "friendinfo" extra it shows the session user's own profile.
 */
public class ProfileActivity extends LiveShareListActivity {
    private static final String TAG = "ProfileActivity";
    private static final int RECENT_ITEMS_LIMIT = 20;

    private boolean mMyProfile;
    private FriendInfo mFriendInfo;
    private String mUserId;
    private String mUserName;
    private String mImageUrl;
    private ThumbStrip mThumbStrip;
    private TextView mEmptyText;
    private StreamsAdapter mStreamsAdapter;

    @Override
    public int getBreadcrumbResource() {
        return mMyProfile ? R.drawable.title_myprofile : R.drawable.title_profile;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // With a FriendInfo present, the id, name and picture come from separate extras rather
        // than from the FriendInfo. "myprofile" is only consulted when there is no FriendInfo.
        mMyProfile = getIntent().getBooleanExtra("myprofile", false);
        mFriendInfo = (FriendInfo) getIntent().getParcelableExtra("friendinfo");
        if (mFriendInfo != null) {
            mUserId = getIntent().getStringExtra("userid");
            mUserName = getIntent().getStringExtra("username");
            mImageUrl = getIntent().getStringExtra("imageurl");
        } else if (mMyProfile) {
            readSessionUser();
        }
        // mUserId stays blank when neither extra was given, or when own profile was asked for
        // without a valid session; the activity then closes with a toast.
        if (StringUtils.isBlank(mUserId)) {
            Toast.makeText(this, R.string.profile_cantshow, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.profile);
        // Starts empty; rows arrive later from loadProfile on the UI thread.
        mStreamsAdapter = new StreamsAdapter(this, new ArrayList<Schema.Event>());
        setListAdapter(mStreamsAdapter);
        mEmptyText = (TextView) findViewById(R.id.profile_streams_empty_text);
        // The empty view shows the loading text until loadProfile swaps in the no-streams text.
        getListView().setEmptyView(mEmptyText);

        ((TextView) findViewById(R.id.profile_username)).setText(mUserName);
        updatePicture();
        ((TextView) findViewById(R.id.recentstreams_sectiontitle))
                .setText(mMyProfile ? R.string.profile_myrecentstreams : R.string.profile_recentstreams);

        final View settingsButton = findViewById(R.id.profile_settings_button);
        // The listener is set either way, but a GONE view takes no clicks, so settings open only
        // from one's own profile.
        settingsButton.setVisibility(mMyProfile ? View.VISIBLE : View.GONE);
        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ActivityLauncher.startMyAccountActivity(ProfileActivity.this);
            }
        });

        final TextView startStream = (TextView) findViewById(R.id.profile_startstreamwith);
        if (mMyProfile) {
            startStream.setText(R.string.profile_startstream);
        } else {
            // mFriendInfo is non-null here: without it and without "myprofile", mUserId was null
            // and onCreate already returned. A blank first name falls back to the full user name.
            final String firstName = mFriendInfo.getFirstName();
            startStream.setText(getString(R.string.profile_startstreamwith) + " "
                    + (StringUtils.isNotBlank(firstName) ? firstName : mUserName));
        }
        // Own profile starts an empty new stream; another user's profile passes their FriendInfo,
        // so the new stream includes them.
        startStream.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mMyProfile) {
                    ActivityLauncher.startCreateStreamActivity(ProfileActivity.this, "ActionCreateStream");
                } else {
                    ActivityLauncher.startCreateStreamActivity(ProfileActivity.this, "ActionCreateStream", null, null,
                            mFriendInfo);
                }
            }
        });

        mThumbStrip = (ThumbStrip) findViewById(R.id.profile_activity_thumbstrip);
        mThumbStrip.setThumbClickListener(new ThumbStrip.OnThumbClickListener() {
            public void onThumbClick(ItemThumbnail thumb) {
                ActivityLauncher.startPhotoViewerActivity(ProfileActivity.this, thumb.getActivityItem());
            }
        });
    }

    /**
     * Takes id, name and picture of the logged-in user from the session.
     */
    private void readSessionUser() {
        // With no session the fields keep their values, so on first use mUserId stays null and
        // onCreate closes the activity.
        if (!SessionManager.isSessionValid()) {
            return;
        }
        // The numeric user id is turned into the string form the server calls take.
        mUserId = Long.toString(SessionManager.getAuthUser().userid);
        Schema.UserList profile = SessionManager.getUserProfile();
        // A missing or empty profile leaves the name and picture unchanged; a null picture then
        // shows the placeholder.
        if (profile != null && profile.userlist != null && profile.userlist.length > 0) {
            Schema.UserList.User user = profile.userlist[0];
            mUserName = FriendInfo.buildName(user.first_name, user.last_name).toString();
            // The large picture is preferred and the standard one is used when it is blank.
            mImageUrl = StringUtils.isNotBlank(user.profile_pic_url_large) ? user.profile_pic_url_large
                    : user.profile_pic_url;
        }
    }

    private void updatePicture() {
        ImageView image = (ImageView) findViewById(R.id.profile_image);
        // A blank URL shows the placeholder; otherwise the image decoder fills the view.
        if (StringUtils.isBlank(mImageUrl)) {
            image.setImageResource(R.drawable.fb_pic_placeholder);
        } else {
            Core.getImageDecoder().decodeImage(image, mImageUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When onCreate closed the activity early, the views were never set up, so nothing below
        // may run.
        if (isFinishing()) {
            return;
        }
        // Resets the empty text so a reload shows "loading" rather than the previous "no streams".
        mEmptyText.setText(R.string.profile_loadingstreams);
        Core.getWorkerThreadHandler().post(loadProfile);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This only drops a post that has not started; a run already in progress still posts its
        // UI update.
        Core.getWorkerThreadHandler().removeCallbacks(loadProfile);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Schema.Event event = mStreamsAdapter.getItem(position);
        // Rows that are not valid streams ignore the click.
        if (Schema.Event.isValidStream(event)) {
            ActivityLauncher.startGalleryActivity(this, event);
        }
    }

    @Override
    public void onUserInfoChanged(int whatChanged) {
        // Only a picture change on one's own profile matters here.
        if (mMyProfile && whatChanged == SessionManager.USERINFOCHANGED_PICTURE) {
            // Posted to the UI thread because it sets fields read there and updates an ImageView.
            Core.postUiTask(new Runnable() {
                public void run() {
                    readSessionUser();
                    updatePicture();
                }
            });
        }
    }

    @Override
    public void onLogout() {
        Core.postUiTask(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /**
     * Runs on the worker thread; the results are shown on the UI thread.
     */
    private final Runnable loadProfile = new Runnable() {
        public void run() {
            // Runs both server calls in sequence on the worker thread, asking for at most
            // RECENT_ITEMS_LIMIT (20) recent items.
            final ArrayList<Schema.ActivityItem> items = LiveShareServerAdapter.getItemsForUser(ProfileActivity.this,
                    mUserId, RECENT_ITEMS_LIMIT, true);
            final ArrayList<Schema.Event> events = LiveShareServerAdapter.getEventsForUser(ProfileActivity.this, mUserId);
            // The thumb strip and adapter are touched only on the UI thread, so the results are
            // handed over there.
            Core.postUiTask(new Runnable() {
                public void run() {
                    mThumbStrip.setItems(items);
                    // The list is cleared before adding so that each resume replaces the streams
                    // instead of appending a second copy.
                    mStreamsAdapter.clear();
                    for (Schema.Event event : events) {
                        mStreamsAdapter.add(event);
                    }
                    // From now on an empty list reads as "no streams" rather than "loading".
                    mEmptyText.setText(R.string.profile_nostreams);
                }
            });
        }
    };

    /**
     * One row per stream: its picture and name.
     */
    private class StreamsAdapter extends ArrayAdapter<Schema.Event> {
        public StreamsAdapter(Context context, ArrayList<Schema.Event> events) {
            super(context, R.layout.profile_event_row, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; only a missing one is inflated.
            if (convertView == null) {
                final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.profile_event_row, null);
            }
            final Schema.Event event = getItem(position);
            ((TextView) convertView.findViewById(R.id.profile_row_eventname)).setText(event.name);
            final ImageView image = (ImageView) convertView.findViewById(R.id.profile_row_eventimage);
            String imageUrl = event.imageurl;
            // A stream without its own picture uses its first preview's low-density thumbnail.
            if (StringUtils.isBlank(imageUrl) && event.previews != null && event.previews.size() > 0) {
                imageUrl = event.previews.get(0).getContentUrl(Schema.RequestedResolution.LOW_DENSITY_THUMB);
            }
            if (StringUtils.isBlank(imageUrl)) {
                // Clears the image so that a recycled row does not keep the previous stream's
                // picture.
                image.setImageDrawable(null);
            } else {
                Core.getImageDecoder().decodeImage(image, imageUrl);
            }
            return convertView;
        }
    }
}
