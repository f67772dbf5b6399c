/*
 * Wires the host activity's notification, create, camera and profile buttons, and keeps the
 * profile button in step with the login session. The constructor finds each view in the host
 * activity and attaches its click listener. Between startListening and stopListening, session
 * events post a profile-button refresh to the main thread. A profile click runs the login check on
 * the worker thread and opens the profile back on the main thread. The camera button acts
 * differently depending on which activity hosts the handler.
 */
package com.velrerio.activity;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles the menu clicks for all the EventList like activities.
 */
public class EventListMenuHandler implements SessionManager.SessionListener {
    /**
     * The plain button and the framed picture are alternatives: updateProfileButton shows exactly
     * one of them, the picture only when a non-blank picture URL is known.
     */
    private ImageButton mProfileButton;
    private FrameLayout mProfileButtonImage;
    private Activity mContext;

    public EventListMenuHandler(Activity context) {
        mContext = context;
        ImageButton notificationsButton = (ImageButton) mContext.findViewById(R.id.button_notifications);
        // The button is hidden only when there is no valid session at construction; nothing here
        // shows it again later, and its click listener is attached either way.
        if (!SessionManager.isSessionValid()) {
            notificationsButton.setVisibility(View.GONE);
        }
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startNotificationsActivity(mContext);
            }
        });

        ImageButton createButton = (ImageButton) mContext.findViewById(R.id.button_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startCreateStreamActivity(mContext, "ActionCreateStream");
            }
        });

        ImageButton cameraButton = (ImageButton) mContext.findViewById(R.id.button_camera);
        // Unlike the other buttons, a missing camera button fails straight away with a described
        // IllegalStateException.
        if (cameraButton == null) {
            throw new IllegalStateException("Resource not found in context activity.");
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A private event list opens the picture chooser itself; any other host finishes
                // with result code 4, handing control back to the activity that started it.
                if (mContext instanceof PrivateEventListActivity) {
                    PhotoUtils.startPictureChooser(mContext);
                } else {
                    mContext.setResult(4);
                    mContext.finish();
                }
            }
        });

        mProfileButton = (ImageButton) mContext.findViewById(R.id.button_myprofile);
        mProfileButtonImage = (FrameLayout) mContext.findViewById(R.id.button_myprofile_with_image);
        mProfileButton.setOnClickListener(mProfileClickListener);
        mProfileButtonImage.setOnClickListener(mProfileClickListener);

        // With no valid session the layout's default visibility stays until the next scheduled
        // refresh.
        if (SessionManager.isSessionValid()) {
            updateProfileButton();
        }
    }

    public void startListening() {
        SessionManager.addListener(this);
        // The posted refresh picks up any session change made while the handler was not listening.
        scheduleUpdateProfileButton();
    }

    public void stopListening() {
        SessionManager.removeListener(this);
        scheduleUpdateProfileButton();
    }

    /**
     * Must run on the main thread because it changes views. The flag is reused to mean "has a
     * picture": valid session plus profile with a small picture URL shows the image, while a
     * logged-out user or a blank URL shows the plain button. Only the first user list entry is
     * read, so a non-null list must hold at least one entry.
     */
    private final void updateProfileButton() {
        boolean authenticated = SessionManager.isSessionValid();
        String imageUrl = "";
        if (authenticated) {
            Schema.UserList userlist = SessionManager.getUserProfile();
            if (userlist != null && userlist.userlist != null) {
                imageUrl = userlist.userlist[0].profile_pic_url_small;
            }
        }
        authenticated = !StringUtils.isBlank(imageUrl);
        mProfileButton.setVisibility(authenticated ? View.GONE : View.VISIBLE);
        mProfileButtonImage.setVisibility(authenticated ? View.VISIBLE : View.GONE);

        if (authenticated) {
            ImageView profileImage = (ImageView) mProfileButtonImage.findViewById(R.id.button_myprofile_image_holder);
            Core.getImageDecoder().decodeImage(profileImage, imageUrl, true);
        }
    }

    private final void scheduleUpdateProfileButton() {
        // Posting defers the refresh to the main thread, so session callbacks arriving on any
        // thread can call this.
        Core.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                updateProfileButton();
            }
        });
    }

    private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Login, if not and go to the profile.
            Core.getWorkerThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    SessionManager.loginRequired(mContext);
                    if (SessionManager.isSessionValid()) {
                        Core.getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ActivityLauncher.startMyProfileActivity(mContext);
                            }
                        });
                    }
                }
            });
        }
    };

    @Override
    public void onAuthSucceeded() {
        scheduleUpdateProfileButton();
    }

    @Override
    public void onAuthFailed(String errorMessage) {
        scheduleUpdateProfileButton();
    }

    @Override
    public void onLogout() {
        scheduleUpdateProfileButton();
    }

    @Override
    public void onUserInfoChanged(int whatChanged) {
        // Only change code 2 triggers a refresh; every other code is ignored.
        if (whatChanged == 2) {
            scheduleUpdateProfileButton();
        }
    }

    @Override
    public void onBeforeLogout() {}
}
