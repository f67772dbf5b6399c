/*
 * Static helpers that build the Intent for each screen, attach its extras and flags, and start it.
 * Screens that report back are started for a result under fixed request codes (0, 8, 11, 12, 13
 * and 14), or under a caller-supplied code for login, so the caller's onActivityResult must use
 * the same numbers. Those launches need an Activity, and several of them take a Context and cast
 * it. Shorter overloads fill in defaults and pass through to one full method per screen. The extra
 * keys written here are the names each target activity has to read.
 */
package com.velrerio.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velrerio.activity.ChangePasswordActivity;
import com.velrerio.activity.CommentsActivity;
import com.velrerio.activity.CreateStreamActivity;
import com.velrerio.activity.ForgotPasswordActivity;
import com.velrerio.activity.LoginActivity;
import com.velrerio.activity.MyAccountActivity;
import com.velrerio.activity.NotificationsListActivity;
import com.velrerio.activity.PhotoViewerActivity;
import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.activity.PublicEventListActivity;
import com.velrerio.activity.SearchStreamActivity;
import com.velrerio.activity.SettingsDialogActivity;
import com.velrerio.activity.SignUpActivity;
import com.velrerio.activity.SplashActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.activity.WelcomeActivity;
import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    public static void startChangePasswordActivity(Context context) {
        final Intent passwordIntent = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(passwordIntent);
    }

    /**
     * Derives display data from the media item: the poster's full name, and a content URI made of
     * the base URL plus the first suffix returned for the high-density thumbnail resolution.
     */
    public static void startCommentsActivity(Context context, Schema.ActivityItem mediaItem, String eventName) {

        final String name = FriendInfo.buildName(mediaItem.user.firstname, mediaItem.user.lastname).toString();
        final Schema.RequestedResolution[] res = new Schema.RequestedResolution[]{Schema.RequestedResolution.HIGH_DENSITY_THUMB};
        final String[] suffix = mediaItem.getSuffix(res);
        final String contentUri = mediaItem.contentbaseurl + suffix[0];

        FriendInfo friend = new FriendInfo(mediaItem.user);

        final Intent commentIntent = new Intent(context, CommentsActivity.class);
        commentIntent.putExtra("mediaid", mediaItem.mediaid);
        commentIntent.putExtra("contenturi", contentUri);
        commentIntent.putExtra("userid", mediaItem.user.userid);
        commentIntent.putExtra("username", name);
        commentIntent.putExtra("imageurl", mediaItem.user.imageurl);
        commentIntent.putExtra("creationdatetime", mediaItem.creationdatetime);
        commentIntent.putExtra("friendinfo", friend);
        // A blank event name is left out rather than sent as an empty extra.
        if (StringUtils.isNotBlank(eventName)) {
            commentIntent.putExtra("eventname", eventName);
        }

        context.startActivity(commentIntent);
    }

    public static void startCreateStreamActivity(Activity activity, String action) {
        startCreateStreamActivity(activity, action, null, null, null);
    }

    public static void startCreateStreamActivity(Activity activity, String action, Uri data) {
        startCreateStreamActivity(activity, action, null, data, null);
    }

    public static void startCreateStreamActivity(Activity activity, String action, Bundle extras) {
        startCreateStreamActivity(activity, action, extras, null, null);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing CreateStreamActivity in the task, finishing the
     * activities above it and handing it this intent instead of creating a new instance. The
     * result returns under request code 12, and each optional argument is attached only when
     * non-null.
     */
    public static void startCreateStreamActivity(Activity activity, String action, Bundle extras, Uri data, FriendInfo friend) {
        final Intent intent = new Intent(activity, CreateStreamActivity.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (data != null) {
            intent.setData(data);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (friend != null) {
            intent.putExtra("withFriend", friend);
        }
        activity.startActivityForResult(intent, 12);
    }

    public static void startForgotPasswordActivity(Context context) {
        final Intent passwordIntent = new Intent(context, ForgotPasswordActivity.class);
        passwordIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(passwordIntent);
    }

    public static void startGalleryActivity(Context context) {
        startGalleryActivity(context, null, null);
    }

    public static void startGalleryActivity(Context context, Schema.Event event) {
        startGalleryActivity(context, event, null);
    }

    /**
     * activityItem is cast to Serializable so that the Serializable overload of putExtra is
     * chosen. Each extra is added only when its argument is non-null.
     */
    public static void startGalleryActivity(Context context, Schema.Event event, Schema.ActivityItem activityItem) {
        final Intent streamIntent = new Intent(context, StreamActivity.class);
        if (activityItem != null) {
            streamIntent.putExtra("mediaitem", (Serializable) activityItem);
        }
        if (event != null) {
            streamIntent.putExtra("currentEvent", event);
        }
        context.startActivity(streamIntent);
    }

    public static void startLoginActivity(Context context) {
    	startLoginActivity(context, null, -1);
    }

	public static void startLoginActivity(Context context, int requestCode) {
    	startLoginActivity(context, null, requestCode);
    }

    public static void startLoginActivity(Context context, String threadName) {
    	startLoginActivity(context, threadName, -1);
    }

    /**
     * A requestCode of -1 means no result is wanted, and any Context works. Any other value
     * requires an Activity, because of the cast. threadName is always put, even when it is null.
     */
    public static void startLoginActivity(Context context, String threadName, int requestCode) {
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("threadName", threadName);
        if (requestCode == -1) {
	        context.startActivity(intent);
        } else {
        	((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    public static void startMyAccountActivity(Context context) {
        final Intent accountIntent = new Intent(context, MyAccountActivity.class);
        context.startActivity(accountIntent);
    }

    public static void startMyStreamsActivity(Activity context) {
        startMyStreamsActivity(context, false, null, false);
    }

    public static void startMyStreamsActivity(Activity context, boolean forCreateStream) {
        startMyStreamsActivity(context, false, null, forCreateStream);
    }

    /**
     * Returns under request code 11. When a source intent is given, its action, data and extras
     * are forwarded. Because putExtras runs after the two flags are set, a showSplashScreen or
     * forCreateStream extra in the source intent overrides the arguments.
     */
    public static void startMyStreamsActivity(Activity context, boolean showSplashScreen, Intent intent,
                                              boolean forCreateStream) {
        final Intent streamListIntent = new Intent(context, PrivateEventListActivity.class);
        streamListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        streamListIntent.putExtra("showSplashScreen", showSplashScreen);
        streamListIntent.putExtra("forCreateStream", forCreateStream);
        if (intent != null) {
            streamListIntent.setAction(intent.getAction());
            streamListIntent.setData(intent.getData());
            streamListIntent.putExtras(intent);
        }
        context.startActivityForResult(streamListIntent, 11);
    }

    /**
     * The preview is converted to an ActivityItem so that PhotoViewerActivity gets the same item
     * extra type from both overloads.
     */
    public static void startPhotoViewerActivity(Context context, Schema.MediaPreviewRsp.MediaPreview preview) {
        Schema.ActivityItem item = Schema.convertMediaPreviewToActivityItem(preview);
        Intent intent = new Intent(context, PhotoViewerActivity.class).putExtra("item", (Serializable) item);
        context.startActivity(intent);
    }

    public static void startPhotoViewerActivity(Context context, Schema.ActivityItem mediaItem) {
        Intent intent = new Intent(context, PhotoViewerActivity.class).putExtra("item", (Serializable) mediaItem);
        context.startActivity(intent);
    }

    /**
     * Requires an Activity; the result returns under request code 14.
     */
    public static void startNotificationsActivity(Activity context) {
        final Intent listIntent = new Intent(context, NotificationsListActivity.class);
        listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivityForResult(listIntent, 14);
    }

    public static void startMyProfileActivity(Context context) {
        startProfileActivity(context, (FriendInfo)null);
    }

    public static void startProfileActivity(Context context, Schema.User user) {
        startProfileActivity(context, new FriendInfo(user));
    }

    /**
     * A null profile means the user's own profile: myprofile is true only with a valid session,
     * and no user extras are sent. For a given profile, nothing is launched without a valid
     * session. In that case myprofile is true only when the session user's numeric id equals the
     * profile's id; for example, session user 42 and profile "42" match. The profile id must parse
     * as a long, or parseLong throws.
     */
    public static void startProfileActivity(Context context, FriendInfo profile) {
        boolean sessionProfile;
        if (profile == null) {
            sessionProfile = SessionManager.isSessionValid();
        } else {
            if (!SessionManager.isSessionValid()) {
                return;
            }

            // The profile is the session user's own when the user ids match
            boolean userIdsMatch = SessionManager.getAuthUser().userid == Long.parseLong(profile.getUserId());
            sessionProfile = SessionManager.isSessionValid()
                && userIdsMatch;
        }

        final Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("myprofile", sessionProfile);
        if (profile != null) {
            profileIntent.putExtra("userid", profile.getUserId());
            profileIntent.putExtra("username", profile.getName());
            profileIntent.putExtra("imageurl", profile.getPicture());
            profileIntent.putExtra("friendinfo", profile);
        }
        context.startActivity(profileIntent);
    }

    /**
     * Needs an Activity context; the result returns under request code 13.
     */
    public static void startPublicEventListActivity(Context context) {
        final Intent streamsIntent = new Intent(context, PublicEventListActivity.class);
        streamsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((Activity) context).startActivityForResult(streamsIntent, 13);
    }

    public static void startSearchActivity(Context context) {
        final Intent searchIntent = new Intent(context, SearchStreamActivity.class);
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(searchIntent);
    }

    public static void startSettingsActivity(Context context) {
        final Intent settingsIntent = new Intent(context, SettingsDialogActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(settingsIntent);
    }

    /**
     * Needs an Activity context; the result returns under request code 8.
     */
    public static void startSignUpActivity(Context context) {
        final Intent signupIntent = new Intent(context, SignUpActivity.class);
        signupIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((Activity) context).startActivityForResult(signupIntent, 8);
    }

    /**
     * CLEAR_TOP without SINGLE_TOP finishes the activities above an existing splash instance, and
     * that instance is recreated rather than reused.
     */
    public static void startSplashActivity(Context context) {
        final Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(splashIntent);
    }

    public static void startWebBrowserActivity(Context context, String uri) {
        startWebBrowserActivity(context, Uri.parse(uri));
    }

    /**
     * NEW_TASK lets this start from a non-activity Context, such as the application context.
     */
    public static void startWebBrowserActivity(Context context, Uri uri) {
        final Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
        browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browseIntent);
    }

    public static void startWelcomeActivity(Activity context) {
        startWelcomeActivity(context, false, null);
    }

    /**
     * Returns under request code 0. As with the streams list, forwarded extras are put after
     * showSplashScreen and so override the argument.
     */
    public static void startWelcomeActivity(Activity context, boolean showSplashScreen, Intent intent) {
        final Intent streamListIntent = new Intent(context, WelcomeActivity.class);
        streamListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        streamListIntent.putExtra("showSplashScreen", showSplashScreen);
        if (intent != null) {
            streamListIntent.setAction(intent.getAction());
            streamListIntent.setData(intent.getData());
            streamListIntent.putExtras(intent);
        }
        context.startActivityForResult(streamListIntent, 0);
    }
}
