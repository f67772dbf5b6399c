/*
 * Wraps the live-share server's query API and the auth server's account API as blocking static
 * calls that return parsed response objects. Most live-share calls build an unsigned query with
 * UrlQuery and hand it to makeHttpRequest. That method appends the client string and, when a user
 * is known, auth fields plus a SHA checksum via generateSignedQuery, then sends the request
 * through XMLRequest and retries once if verifyResultCode reports an expired session. Auth-server
 * calls go through JSONRequest with the token from SessionManager and report login or profile
 * changes back to SessionManager. Shared state is the sUploading lock, the cached client string
 * and the msgcount on whichever AuthUser signs, which every signed request advances.
 */
package com.velrerio.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.ServerConfig;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.ReflectiveDataParser;
import com.velrerio.security.Hex;
import com.velrerio.utils.DateTimeUtils;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.UrlQuery;
import com.facebook.android.Facebook;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.XMLBridgeContentHandler;

/**
 * Contains helper functions for accessing the liveshareserver and authserver
 * API's and handling requests. Synchronizes the set on uploads. Only one upload
 * is allowed at a time.
 */
public class LiveShareServerAdapter {
    private static final String TAG = "LiveShareServerAdapater";
    private static final String MIME_IMAGE_JPEG = "image/jpeg";
    private static final String MIME_FORM_URLENCODED = "application/x-www-form-urlencoded";
    /**
     * Lock held by uploadMedia and getActivityStream, so across threads at most one upload runs at
     * a time and no activity-stream read overlaps an upload.
     */
    private static Object sUploading = new Object();
    /**
     * Client type and version fields appended to every signed query and to the authenticateUser
     * post body; getClientString builds this once and reuses it after that.
     */
    private static String sClientString = null;

    /*
     * UPLOAD MEDIA
     */
    public static final long uploadMedia(Context context, Schema.AuthUser user, byte[] data, String mediaType,
            String title) {
        // Delegates with eventid 0, which the full overload treats like any non-positive id.
        return uploadMedia(context, user, data, mediaType, title, 0);
    }

    public static final long uploadMedia(Context context, Schema.AuthUser user, byte[] data, String mediaType,
            String title, long eventid) {
        // Stays -1 when the server returns nothing, so -1 is how a caller sees a failed upload.
        long mediaid = -1;

        // A non-positive eventid is passed to the query as null instead of as a number.
        final String unsignedUploadMediaQuery = new UrlQuery().addParam("userid", user.userid)
                .addParam("eventid", eventid > 0 ? eventid : null).toString();
        // The lock is held across the whole request, so a second upload or an activity-stream read
        // waits here. The raw bytes go to XMLRequest with mediaType, and the login check is
        // requested.
        synchronized (sUploading) {
            final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                    Schema.Result.class, "/UploadMedia?", unsignedUploadMediaQuery, data, mediaType, null, null, true);
            if (result != null && result.size() > 0) {
                final Schema.Result results = result.get(0);
                mediaid = results.mediaid;
            }
        }
        return mediaid;
    }

    public static final boolean setMediaDeleted(Context context, Schema.AuthUser user, long mediaid, boolean deleted) {
        boolean success = false;

        final String unsignedSetMediaDeletedQuery = new UrlQuery().addParam("userid", user.userid)
                .addParam("mediaid", mediaid).addParam("deleted", deleted).toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetMediaDeleted?", unsignedSetMediaDeletedQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            Log.d(TAG, "setMediaDeleted: result.returncode: " + results.returncode);
            // Only return code 0 counts as success; any other code, or no response at all, yields
            // false.
            success = results.returncode == 0;
        }
        return success;
    }

    public static final long addMediaComment(Context context, Schema.AuthUser user, long mediaid, String comment) {
        final String unsignedAddMediaCommentQuery = new UrlQuery().addParam("userid", user.userid)
                .addParam("mediaid", mediaid).addParam("text", comment).toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/AddMediaComment?", unsignedAddMediaCommentQuery, true);
        // Defaults to -1 for a missing response; otherwise it is the commentid the server
        // returned.
        long commentid = -1;
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            commentid = results.commentid;
        }
        return commentid;
    }

    public static final void setMediaCommentDeleted(Context context, long userid, long commentid, boolean deleted) {
        // Ids are converted with String.valueOf before they are added. The request is still signed
        // with the current session user inside makeHttpRequest.
        final String unsignedSetMediaCommentDeletedQuery = new UrlQuery().addParam("userid", String.valueOf(userid))
                .addParam("commentid", String.valueOf(commentid)).addParam("deleted", String.valueOf(deleted))
                .toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetMediaCommentDeleted?", unsignedSetMediaCommentDeletedQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            // A non-zero code is only logged; the caller gets no indication of the outcome.
            if (results.returncode != 0) {
                Log.d(TAG, "setMediaCommentFlag: result.returncode: " + results.returncode);
            }
        }
    }

    public static final void setMediaCommentFlag(Context context, long userid, long commentid, boolean flag) {
        final String unsignedSetMediaCommentFlagQuery = new UrlQuery().addParam("userid", String.valueOf(userid))
                .addParam("commentid", String.valueOf(commentid)).addParam("flag", String.valueOf(flag)).toString();
        // Same pattern as setMediaCommentDeleted: a signed request with the login check, where a
        // non-zero return code is only logged.
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetMediaCommentFlag?", unsignedSetMediaCommentFlagQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            if (results.returncode != 0) {
                Log.d(TAG, "setMediaCommentFlag: result.returncode: " + results.returncode);
            }
        }
    }

    public static final ArrayList<Schema.Comments.Comment> getMediaComments(Context context,
            Collection<String> commentids, long offset) {
        // Asks for up to 500 comments from offset for the given comment ids, with safe sent as 0.
        final String unsignedGetMediaCommentsQuery = new UrlQuery().addParam("commentids", commentids)
                .addParam("offset", offset).addParam("limit", 500).addParam("safe", 0).toString();
        return getMediaComments(context, unsignedGetMediaCommentsQuery);
    }

    /**
     * Same query as above, keyed by a single mediaid instead of a list of comment ids.
     */
    public static final ArrayList<Schema.Comments.Comment> getMediaComments(Context context, long mediaid, long offset) {
        final String unsignedGetMediaCommentsQuery = new UrlQuery().addParam("mediaid", mediaid).addParam("offset",
                offset).addParam("limit", 500).addParam("safe", 0).toString();
        return getMediaComments(context, unsignedGetMediaCommentsQuery);
    }

    public static Map<Long, List<Schema.Comments.Comment>> getMultipleMediaComments(Context context,
            Collection<String> mediaids, long offset) {
        // Fetches comments for several media in one request of at most 500 comments, so the limit
        // is shared by all the media together.
        final String unsignedGetMediaCommentsQuery = new UrlQuery().addParam("mediaids", mediaids)
                .addParam("offset", offset).addParam("limit", 500).addParam("safe", 0).toString();
        ArrayList<Schema.Comments.Comment> commentsList = getMediaComments(context, unsignedGetMediaCommentsQuery);
        Map<Long, List<Schema.Comments.Comment>> map = new HashMap<Long, List<Schema.Comments.Comment>>();
        // Groups comments by their mediaid and keeps the server's order within each group. For
        // example, comments c1, c2 and c3 for media 3, 4 and 3 give {3:[c1,c3], 4:[c2]}. The list
        // is never null, because the private getMediaComments returns an empty list on failure.
        for (Schema.Comments.Comment comment : commentsList) {
            if (!map.containsKey(comment.mediaid))
                map.put(comment.mediaid, new ArrayList<Schema.Comments.Comment>());
            map.get(comment.mediaid).add(comment);
        }
        return map;
    }

    /**
     * Shared by the public comment queries. A response counts only when it has exactly one
     * Comments element with a non-null array; otherwise an empty list comes back, so callers never
     * see null.
     */
    private static final ArrayList<Schema.Comments.Comment> getMediaComments(Context context,
            String unsignedGetMediaCommentsQuery) {
        final ArrayList<Schema.Comments> result = (ArrayList<Schema.Comments>) makeHttpRequest(context,
                Schema.Comments.class, "/GetMediaComments?", unsignedGetMediaCommentsQuery);
        final ArrayList<Schema.Comments.Comment> comments;
        if (result != null && result.size() == 1 && result.get(0).comment != null) {
            // Copied into a new ArrayList because Arrays.asList is a fixed-size view over the
            // array, and callers may want to add or remove items.
            comments = new ArrayList<Schema.Comments.Comment>(Arrays.asList(result.get(0).comment));
        } else {
            comments = new ArrayList<Schema.Comments.Comment>();
        }
        return comments;
    }

    /**
     * Sends the single mediaid under the plural mediaids key with a cap of 500. It returns an
     * empty list on any missing or malformed response, using the same one-element rule as
     * getMediaComments.
     */
    public static final ArrayList<Schema.Rankings.Ranking> getMediaRankings(Context context, long mediaid) {
        final String unsignedGetMediaRankingsQuery = new UrlQuery().addParam("mediaids", mediaid).addParam("limit", 500)
                .addParam("safe", 0).toString();
        final ArrayList<Schema.Rankings> result = (ArrayList<Schema.Rankings>) makeHttpRequest(context,
                Schema.Rankings.class, "/GetMediaRankings?", unsignedGetMediaRankingsQuery);
        final ArrayList<Schema.Rankings.Ranking> rankings;
        if (result != null && result.size() == 1 && result.get(0).ranking != null) {
            rankings = new ArrayList<Schema.Rankings.Ranking>(Arrays.asList(result.get(0).ranking));
        } else {
            rankings = new ArrayList<Schema.Rankings.Ranking>();
        }
        return rankings;
    }

    /*
     * SEND EVENT INVITATION
     */
    public static final String sendEventInvitation(Context context, long eventId,
            final Collection<FriendInfo> friends) {
        // The userid comes from the AuthUser returned by loginRequired, but the isSessionValid
        // check below is what decides whether anything is sent.
        final Schema.AuthUser userauth = SessionManager.loginRequired(context,
                R.string.loginrequired_createstream);
        if (!SessionManager.isSessionValid()) {
            return null;
        }

        // Three parallel comma lists stay aligned by position: every contactable friend adds one
        // entry to each, with an empty email entry for non-email friends. For an email friend with
        // id 11 and a phone friend with id 12, this gives userids "11,12", types "1,5" and emails
        // "x%40y,".
        StringBuilder userids = new StringBuilder();
        StringBuilder types = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        boolean isFirst = true;
        for (FriendInfo friend : friends) {
            // CONTACTMETHOD_NONE means the friend can't be contacted.
            if (friend.getContactMethod() == FriendInfo.CONTACTMETHOD_NONE) {
                continue;
            }

            // The separator goes onto all three builders together, so entry n of each list always
            // describes the same friend.
            if (!isFirst) {
                userids.append(',');
                types.append(',');
                emails.append(',');
            }
            isFirst = false;
            userids.append(friend.getUserId());
            if (friend.getContactMethod() == FriendInfo.CONTACTMETHOD_EMAIL) {
                types.append('1');
                String email = friend.getContactInfo();
                // Each address is URL-encoded on its own before it joins the list, so an @ becomes
                // %40.
                email = URLEncoder.encode(email);
                emails.append(email);
            } else if (friend.getContactMethod() == FriendInfo.CONTACTMETHOD_USER_PREFERENCE) {
                types.append('4');
            } else if (friend.getContactMethod() == FriendInfo.CONTACTMETHOD_PHONE) {
                types.append('5');
            } else {
                // Any other contact method gets type 2; CONTACTMETHOD_NONE never reaches this
                // point because it was skipped above.
                types.append('2');
            }
        }

        // Returns null without a request when nobody could be contacted, for example an empty
        // collection or one where every friend is CONTACTMETHOD_NONE.
        if (userids.length() == 0) {
            return null;
        }

        final String unsignedSendEventInvitationQuery = new UrlQuery().addParam("eventid", eventId)
                .addParam("targetuserids", userids).addParam("types", types).addParam("emails", emails)
                .addParam("userid", userauth.userid).toString();
        final ArrayList<Schema.SendEventInvitation> result = (ArrayList<Schema.SendEventInvitation>) makeHttpRequest(
                context, Schema.SendEventInvitation.class, "/SendEventInvitation?", unsignedSendEventInvitationQuery,
                true);
        String resultStr = null;
        if (result != null && result.size() > 0) {
            final Schema.SendEventInvitation results = result.get(0);
            // The result is the server's sms_string, or null when no response arrived.
            resultStr = results.sms_string;
        }
        return resultStr;
    }

    /*
     * CREATE EVENT
     */
    public static final Schema.CreateEventRsp createEvent(Context context, String name, double latitude,
            double longitude, boolean publicStream) {
        final Schema.AuthUser userauth = SessionManager.loginRequired(context,
                R.string.loginrequired_createstream);
        if (!SessionManager.isSessionValid()) {
            return null;
        }
        // Stays null when no profile list is loaded, and null is then passed as imageurl.
        String imageurl = null;

        // Use the user's profile photo for the thumbnail.
        final Schema.UserList userList = SessionManager.getUserProfile();
        if (userList != null && userList.userlist != null) {
            // Only the first entry of the profile list is read.
            imageurl = userList.userlist[0].profile_pic_url_small;
        }

        // startdatetime is the device clock in milliseconds at the time of the call, and
        // visibility is chosen from publicStream.
        final String unsignedCreateEventQuery = new UrlQuery()
                .addParam("sourceid", Schema.Event.getPersonalSourceType()).addParam("userid", userauth.userid)
                .addParam("excludefromsearch", false).addParam("startdatetime", System.currentTimeMillis())
                .addParam("latitude", latitude).addParam("longitude", longitude)
                .addParam("visibility", publicStream ? Schema.Event.VISIBILITY_PUBLIC : Schema.Event.VISIBILITY_PRIVATE)
                .addParam("name", name).addParam("imageurl", imageurl)
                .toString();
        final ArrayList<Schema.CreateEventRsp> result = (ArrayList<Schema.CreateEventRsp>) makeHttpRequest(context,
                Schema.CreateEventRsp.class, "/CreateEvent?", unsignedCreateEventQuery, true);
        // Returns the first CreateEventRsp, or null on no response or when no session is valid.
        if (result != null && result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /*
     * SHARE EVENT
     */
    public static final void shareEvent(Context context, long eventid, Schema.ReservedUsersRsp reservedUsersRsp) {
        // A null reservedusers array sends nothing. An empty array still sends a share request
        // with an empty targetuserids string.
        Schema.ReservedUsersRsp.ReservedUserInfo[] reservedUsersInfo = reservedUsersRsp.reservedusers;
        if (reservedUsersInfo != null) {
            StringBuilder targetuserids = new StringBuilder();
            for (Schema.ReservedUsersRsp.ReservedUserInfo userInfo : reservedUsersInfo) {
                if (targetuserids.length() > 0)
                    targetuserids.append(",");
                targetuserids.append(userInfo.userid);
            }
            shareEvent(context, eventid, targetuserids.toString());
        }
    }

    public static final void shareEvent(Context context, long eventid, ArrayList<FriendInfo> friends) {
        // Joins the friends' user ids into a comma list, so ids 4 and 9 give "4,9". For newly
        // reserved contacts, these ids are the ones reserveUsers assigned through setUserId.
        StringBuilder targetuserids = new StringBuilder();
        for (FriendInfo userInfo : friends) {
            if (targetuserids.length() > 0)
                targetuserids.append(",");
            targetuserids.append(userInfo.getUserId());
        }
        shareEvent(context, eventid, targetuserids.toString());
    }

    // Actual shareEvent between users
    private static final void shareEvent(Context context, long eventid, String targetuserids) {
        // Both public overloads end here, so the login check runs once per share, after the id
        // list is already built.
        final Schema.AuthUser userauth = SessionManager.loginRequired(context,
                R.string.loginrequired_createstream);
        if (!SessionManager.isSessionValid()) {
            return;
        }
        final String unsignedShareEventQuery = new UrlQuery().addParam("eventid", eventid)
                .addParam("userid", userauth.userid).addParam("targetuserids", targetuserids).toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/ShareEvent?", unsignedShareEventQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            // The return code is only logged; failures are not reported to the caller.
            Log.d(TAG, "shareEvent: result.returncode: " + results.returncode);
        }
    }

    /*
     * SET MEDIA RANKING
     */
    public static final boolean setMediaRanking(Context context, Schema.AuthUser user, long eventid, long mediaid,
            int ranking) {
        boolean success = false;

        // As in uploadMedia, a non-positive eventid is passed as null, so a ranking can be set
        // without an event.
        final String unsignedSetMediaRankingQuery = new UrlQuery().addParam("userid", user.userid)
                .addParam("mediaid", mediaid).addParam("eventid", eventid > 0 ? eventid : null)
                .addParam("value", ranking).toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetMediaRanking?", unsignedSetMediaRankingQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            Log.d(TAG, "setMediaRanking: result.returncode: " + results.returncode);
            success = results.returncode == 0;
        }
        return success;
    }

    /*
     * SET MEDIA FLAG
     */
    public static final void setMediaFlag(Context context, Schema.AuthUser user, long mediaid, boolean flag) {
        final String unsignedSetMediaFlagQuery = new UrlQuery().addParam("userid", user.userid)
                .addParam("mediaid", mediaid).addParam("flag", flag).toString();
        // The return code is only logged; the method returns nothing either way.
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetMediaFlag?", unsignedSetMediaFlagQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            Log.d(TAG, "setMediaFlag: result.returncode: " + results.returncode);
        }
    }

    public static final long setMediaTag(Context context, String mediaid, long eventid) {
        long ret = -1;
        // No isSessionValid check follows loginRequired here, so userauth is used as returned.
        final Schema.AuthUser userauth = SessionManager.loginRequired(context,
                R.string.loginrequired_sharephotos);

        final String unsignedSetMediaTagQuery = new UrlQuery().addParam("userid", userauth.userid)
                .addParam("mediaid", mediaid).addParam("eventid", eventid).toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetMediaTag?", unsignedSetMediaTagQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            // Returns the server return code, where 0 means success as elsewhere in this class, or
            // -1 when no response arrived.
            ret = results.returncode;
            Log.d(TAG, "setMediaTag: result.returncode: " + results.returncode);
        }
        return ret;
    }

    // LOGOUT
    public static final void logout(Context context) {
        // Logout is only sent while the session is valid. SessionManager.onLogout runs after the
        // request whatever its result.
        if (SessionManager.isSessionValid()) {
            final String unsignedLogoutQuery = new UrlQuery().addParam("userid", SessionManager.getAuthUser().userid)
                    .toString();
            // No login flag is passed, so makeHttpRequest does not call loginRequired while
            // logging out.
            makeHttpRequest(context, Schema.Result.class, "/Logout?", unsignedLogoutQuery);
            SessionManager.onLogout(context);
        }
    }

    /*
     * GET EVENT SEARCH ITEMS
     */

    public static ArrayList<Schema.Event> getEventSearchResults(Context context, String searchTerms,
            final boolean cached) {
        // Bypasses makeHttpRequest: the query is signed and sent here and parsed as event elements
        // straight into Schema.Event. There is therefore no expired-session retry and no login
        // check, and the search is capped at 100 events.
        final String unsignedQuery = new UrlQuery().addParam("limit", 100).addParam("search", searchTerms).toString();
        final String signedQuery = generateSignedQuery(context, unsignedQuery);
        final String uri = ServerConfig.getLiveShareUrl(context) + "/GetEvents?" + signedQuery;
        final XMLRequest request = new XMLRequest(context, Schema.Event.class, "event");
        return (ArrayList<Schema.Event>) request.get(uri, null, null, null);
    }

    /*
     * GET USERINFO
     */
    public static final Schema.UserInfo getUserInfo(Context context, final String userids) {
        // Blank or null ids return null without a request.
        if (StringUtils.isBlank(userids)) {
            return null;
        }

        // userids is passed through as given, so callers supply any comma separation themselves.
        final String unsignedUserInfoQuery = new UrlQuery().addParam("userids", userids).toString();
        final ArrayList<Schema.UserInfo> result = (ArrayList<Schema.UserInfo>) makeHttpRequest(context,
                Schema.UserInfo.class, "/GetUserInfo?", unsignedUserInfoQuery, true);
        final Schema.UserInfo results;
        if (result != null && result.size() > 0) {
            results = result.get(0);
        } else {
            results = null;
        }
        return results;
    }

    /*
     * SETUSERINFO
     */
    public static final long setUserInfo(Context context, Schema.AuthUser user, String deviceId) {
        long ret = -1;
        final String unsignedUserInfoQuery = new UrlQuery().addParam("userid", user.userid)
                .addParam("deviceid", deviceId).toString();
        final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                Schema.Result.class, "/SetUserInfo?", unsignedUserInfoQuery, true);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            // Returns the server return code, or -1 when no response arrived.
            ret = results.returncode;
            Log.d(TAG, "setUserInfo: result.returncode: " + results.returncode);
        }
        return ret;
    }

    /*
     * GET NOTIFICATIONS
     */
    public static final Schema.Notifications getNotifications(Context context) {
        return getNotifications(context, 0);
    }

    public static final Schema.Notifications getNotifications(Context context, long creationMin) {
        // Starts as an empty Notifications object, so callers get a non-null result even with no
        // session or no response.
        Schema.Notifications notifications = new Schema.Notifications();
        if (SessionManager.isSessionValid()) {
            final Schema.AuthUser userauth = SessionManager.getAuthUser();
            // A missing AuthUser or userid 0 is treated as nobody signed in, and no request is
            // sent.
            if (userauth != null && userauth.userid != 0) {
                final String unsignedNotificationsQuery = new UrlQuery().addParam("userid", userauth.userid)
                        .addParam("deleted", false).addParam("creation-min", creationMin).toString();
                final ArrayList<Schema.Notifications> result = (ArrayList<Schema.Notifications>) makeHttpRequest(
                        context, Schema.Notifications.class, "/GetNotifications?", unsignedNotificationsQuery, true);
                if (result != null && result.size() > 0) {
                    notifications = result.get(0);
                    Log.d(TAG, "getNotifications: result.returncode: " + notifications.returncode);
                }
            }
        }
        return notifications;
    }

    /*
     * SET NOTIFICATIONS
     */
    public static final Schema.Result setAllNotificationsRead(Context context) {
        // Uses the current device time as creation-max with the read flag set.
        return setNotifications(context, System.currentTimeMillis(), true);
    }

    public static final Schema.Result setNotifications(Context context, long creationMax, boolean read) {
        // Defaults to an empty object, so the method never returns null.
        Schema.Result notification = new Schema.Notifications();
        if (!SessionManager.isSessionValid()) {
            return notification;
        }

        final Schema.AuthUser userauth = SessionManager.getAuthUser();
        if (userauth != null && userauth.userid != 0) {
            final String unsignedSetNotificationsQuery = new UrlQuery().addParam("userid", userauth.userid)
                    .addParam("received", read).addParam("creation-max", creationMax).toString();
            final ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context,
                    Schema.Notifications.class, "/SetNotifications?", unsignedSetNotificationsQuery, true);
            if (result != null && result.size() > 0) {
                notification = result.get(0);
                Log.d(TAG, "SetNotifications: result.returncode: " + notification.returncode);
            }
        }
        return notification;
    }

    //
    // LIVE STREAMFRAME SPECIFIC FUNCTIONS
    //
    /*
     * RESERVE USERS
     * 
     * This will reserve user accounts in the LiveShareServer and assign userids
     * to the friends. Returns the server response and caller can get userid by
     * calling FriendInfo.getUserId().
     */
    public static final Schema.ReservedUsersRsp reserveUsers(Context context, ArrayList<FriendInfo> friends) {
        // Parse the email from each contact, and reserve user ids
        final Schema.AuthUser userauth = SessionManager.loginRequired(context,
                R.string.loginrequired_personalize);
        Schema.ReservedUsersRsp reserveUsersRsp = null;
        if (!SessionManager.isSessionValid()) {
            return null;
        }

        // Switched to empty for the last index, so a list does not end with a comma when the last
        // friend is contactable.
        String delimiter = ",";
        StringBuilder email = new StringBuilder();
        StringBuilder facebookids = new StringBuilder();
        StringBuilder firstnames = new StringBuilder();
        StringBuilder lastnames = new StringBuilder();
        StringBuilder profile_pic_url_small = new StringBuilder();
        StringBuilder phone = new StringBuilder();
        // Trace for an email friend Ann (a) followed by a phone friend Bob (p). After index 0:
        // emails "a,", phones ",", facebookids ",", firstnames "Ann,". At index 1 the delimiter is
        // empty: phones becomes ",p" and firstnames "Ann,Bob".
        for (int x = 0; x < friends.size(); x++) {
            if (x >= friends.size() - 1)
                delimiter = "";

            // Every list gets the delimiter even though only one list got a value, so entry n of
            // each list describes the same friend.
            FriendInfo friendInfo = friends.get(x);
            switch (friendInfo.getContactMethod()) {
                case FriendInfo.CONTACTMETHOD_EMAIL: {
                    email.append(friendInfo.getContactInfo());
                    break;
                }
                case FriendInfo.CONTACTMETHOD_PHONE: {
                    phone.append(StrUtils.formatAsPhoneNumber(friendInfo.getContactInfo()));
                    break;
                }
                case FriendInfo.CONTACTMETHOD_FACEBOOK: {
                    facebookids.append(friendInfo.getContactInfo());
                    break;
                }
                // Friends with any other contact method add nothing to any list, names included.
                default:
                    continue;
            }

            // Add the values
            email.append(delimiter);
            phone.append(delimiter);
            facebookids.append(delimiter);
            firstnames.append(friendInfo.getFirstName()).append(delimiter);
            lastnames.append(friendInfo.getLastName()).append(delimiter);
            profile_pic_url_small.append(friendInfo.getPicture()).append(delimiter);
        }

        // Never send empty name lists.
        if (firstnames.length() == 0)
            firstnames.append(' ');
        if (lastnames.length() == 0)
            lastnames.append(' ');
        // All six lists and the caller's userid go in one request, with the login check.
        final String unsignedReserveUsersQuery = new UrlQuery().addParam("facebookids", facebookids).
                addParam("firstnames", firstnames).addParam("lastnames", lastnames).
                addParam("imageurls", profile_pic_url_small).addParam("emails", email).addParam("phones", phone).
                addParam("userid", userauth.userid).toString();

        final ArrayList<Schema.ReservedUsersRsp> result = (ArrayList<Schema.ReservedUsersRsp>) makeHttpRequest(
                context, Schema.ReservedUsersRsp.class, "/ReserveUsers?", unsignedReserveUsersQuery, true);
        // An empty ReservedUsersRsp replaces a missing or empty answer, so a caller with a valid
        // session never gets null.
        if (result == null || result.size() == 0) {
            reserveUsersRsp = new Schema.ReservedUsersRsp();
        } else {
            reserveUsersRsp = result.get(0);
            if (reserveUsersRsp == null || reserveUsersRsp.reservedusers == null
                    || reserveUsersRsp.reservedusers.length == 0) {
                reserveUsersRsp = new Schema.ReservedUsersRsp();
            } else {
                // Associate the user ids.
                outerloop: for (int x = 0; x < reserveUsersRsp.reservedusers.length; x++) {
                    if (StringUtils.isNotBlank(reserveUsersRsp.reservedusers[x].email)) {
                        for (FriendInfo friendInfo : friends) {
                            if (friendInfo.isContactMethodEmail()) {
                                String friendInfoEmail = friendInfo.getContactInfo();
                                // Emails match only by exact, case-sensitive String.equals.
                                if (friendInfoEmail.equals(reserveUsersRsp.reservedusers[x].email)) {
                                    friendInfo.setUserId(reserveUsersRsp.reservedusers[x].userid);
                                    break;
                                }
                            }
                        }
                    } else if (StringUtils.isNotBlank(reserveUsersRsp.reservedusers[x].phone)) {

                        for (FriendInfo friendInfo : friends) {
                            // Phones go through StrUtils.comparePhoneNumbers instead of string
                            // equality, because the numbers sent were reformatted with
                            // formatAsPhoneNumber and the raw contact text may not match the
                            // server's copy.
                            if (friendInfo.isContactMethodPhone()
                                    && StrUtils.comparePhoneNumbers(friendInfo.getContactInfo(),
                                            reserveUsersRsp.reservedusers[x].phone)) {
                                friendInfo.setUserId(reserveUsersRsp.reservedusers[x].userid);
                                // Jumps to the next reserved user, which has the same effect as
                                // the plain break in the other two branches.
                                continue outerloop;
                            }
                        }
                    } else if (StringUtils.isNotBlank(reserveUsersRsp.reservedusers[x].facebookid)) {

                        for (FriendInfo friendInfo : friends) {
                            if (friendInfo.isContactMethodFacebook()) {
                                String friendInfoFacebookId = friendInfo.getContactInfo();
                                if (friendInfoFacebookId.equals(reserveUsersRsp.reservedusers[x].facebookid)) {
                                    friendInfo.setUserId(reserveUsersRsp.reservedusers[x].userid);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return reserveUsersRsp;
    }

    /*
     * SET EVENT ATTENDANCE
     */
    public static final boolean setEventAttendance(Context context, long eventId, boolean subscribed) {
        final Schema.AuthUser userauth = SessionManager.loginRequired(context,
                R.string.loginrequired_personalize);
        if (!SessionManager.isSessionValid()) {
            return false;
        }

        final String unsignedSetEventAttendanceQuery = new UrlQuery()
                .addParam("eventid", eventId)
                .addParam("subscribed", subscribed)
                .addParam("userid", userauth.userid)
                .toString();
        final ArrayList<Schema.Result> rsp = (ArrayList<Schema.Result>) makeHttpRequest(context, Schema.Result.class,
                "/SetEventAttendance?", unsignedSetEventAttendanceQuery, true);
        // True only for a response whose first return code is 0; no response gives false.
        return (rsp != null && rsp.size() > 0) ? (rsp.get(0).returncode == 0) : false;
    }

    /*
     * GET SHARED EVENT USERS
     */
    public static final Schema.SharedEventUsersRsp getSharedEventUsers(Context context, long eventid) {
        // If not logged in already, since we will show user information, show
        // the login activity if necesary.
        SessionManager.loginRequired(context, R.string.loginrequired_personalize);
        if (!SessionManager.isSessionValid()) {
            return null;
        }
        
        Schema.SharedEventUsersRsp retVal = null;

        // Sends the single id under the plural eventids key, with a cap of 500 users.
        final String unsignedGetSharedUsersQuery = new UrlQuery().addParam("eventids", eventid)
                .addParam("limit", 500).toString();
        final ArrayList<Schema.SharedEventUsersRsp> rsp = (ArrayList<Schema.SharedEventUsersRsp>) makeHttpRequest(
                context, Schema.SharedEventUsersRsp.class, "/GetSharedEventUsers?", unsignedGetSharedUsersQuery, true);
        if (rsp != null && rsp.size() > 0) {
            retVal = rsp.get(0);
        }
        return retVal;
    }

    /*
     * BUILD EVENT FILTER STRING
     */
    private static String getEventFilterString(Context context) {
        // The five type constants are joined into a comma list for the types filter in
        // getSignificantEvents.
        final Integer[] liveshareTypes = { Schema.Event.EVENT_TYPE_MUSIC, Schema.Event.EVENT_TYPE_FESTIVALS,
                Schema.Event.EVENT_TYPE_FILM, Schema.Event.EVENT_TYPE_NIGHTLIFE, Schema.Event.EVENT_TYPE_SPORTS };
        return StringUtils.join(liveshareTypes, ',');
    }

    /*
     * GET PUBLIC EVENTS
     */
    public static ArrayList<Schema.Event> getPublicEvents(Context context, double latitude, double longitude,
            final long currentTime) {
        ArrayList<Schema.Event> events = new ArrayList<Schema.Event>();
        ArrayList<Schema.Event> trimmedEvents = new ArrayList<Schema.Event>();
        // Significant nearby events come first in the result, followed by featured events that are
        // not already present.
        final ArrayList<Schema.Event> sigEvents = getSignificantEvents(context, latitude, longitude);
        for (int i = 0; i < sigEvents.size(); ++i) {
            final Schema.Event event = sigEvents.get(i);
            // An event is dropped only if it has ended and has no media. With no end time, it
            // counts as ended one day after its start. For example, startdatetime S, enddatetime 0
            // and mediaitems 0 with currentTime S + DAY + 1 is dropped, but the same event with
            // one media item is kept.
            if (!(((event.enddatetime == 0 && (event.startdatetime + DateUtils.DAY_IN_MILLIS) < currentTime) ||
                    (event.enddatetime != 0 && event.enddatetime < currentTime)) &&
                    event.mediaitems <= 0)) {
                events.add(event);
            }
        }
        // Records the ids of the kept significant events so featured copies of them can be removed
        // below.
        HashMap<Long, Integer> eventsHashMap = new HashMap<Long, Integer>();
        for (int i = events.size() - 1; i >= 0; --i) {
            eventsHashMap.put(events.get(i).eventid, 1);
        }
        final ArrayList<Schema.Event> sigAndFeaturedEvents = getFeaturedEvents(context, false); // No caching for us.
        for (int i = 0; i < sigAndFeaturedEvents.size(); ++i) {
            final Schema.Event event = sigAndFeaturedEvents.get(i);
            // Same expiry-and-no-media rule as for significant events.
            if (!(((event.enddatetime == 0 && (event.startdatetime + DateUtils.DAY_IN_MILLIS) < currentTime) ||
                    (event.enddatetime != 0 && event.enddatetime < currentTime)) &&
                    event.mediaitems <= 0)) {
                trimmedEvents.add(event);
            }
        }
        // The index only advances when nothing was removed, because remove(i) shifts the next
        // element into slot i.
        for (int i = 0; i < trimmedEvents.size();) {
            if (eventsHashMap.containsKey(trimmedEvents.get(i).eventid)) {
                trimmedEvents.remove(i);
            } else {
                ++i;
            }
        }
        for (int i = trimmedEvents.size() - 1; i >= 0; --i) {
            eventsHashMap.put(trimmedEvents.get(i).eventid, 1);
        }
        events.addAll(trimmedEvents);
        return events;
    }

    public static ArrayList<Schema.Event> getSignificantEvents(Context context, double latitude, double longitude) {
        ArrayList<Schema.Event> events = new ArrayList<Schema.Event>();
        final Integer radius = 10;
        final long datetimeMax;
        final long datetimeMin;
        final long now = System.currentTimeMillis();
        int timezoneOffset = DateTimeUtils.getTimeZoneOffset(now);
        // End of the local day, two weeks back.
        final long endOfToday = ((now + timezoneOffset) / DateUtils.DAY_IN_MILLIS + 1) * DateUtils.DAY_IN_MILLIS - timezoneOffset;
        // Worked example: with timezoneOffset 0 and now at 10.5 days in milliseconds, endOfToday
        // is 11 days. datetimeMin lies 1209600000 ms earlier, which is 14 days of 86400000 ms.
        datetimeMax = endOfToday;
        datetimeMin = endOfToday - 1209600000L;

        final boolean isSignificant = true;
        final Integer limit = 400;
        // Radius, limit and the type list are sent as given, together with the time window and the
        // caller's coordinates.
        final String unsignedQuery = new UrlQuery().addParam("significant", isSignificant)
                .addParam("limit", limit).addParam("latitude", latitude).addParam("longitude", longitude)
                .addParam("radius", radius).addParam("datetime-min", datetimeMin).addParam("datetime-max", datetimeMax)
                .addParam("types", getEventFilterString(context)).toString();
        ArrayList<Schema.LiveShareEvents> results = (ArrayList<Schema.LiveShareEvents>) makeHttpRequest(context,
                Schema.LiveShareEvents.class, "/GetEvents?", unsignedQuery);
        // Only a first element whose total is above 0 replaces the empty list, so failures and
        // empty results look the same to the caller.
        if (results != null && results.size() > 0) {
            if (results.get(0).total > 0)
                events = new ArrayList<Schema.Event>(Arrays.asList(results.get(0).event));
        }
        return events;
    }

    /*
     * GET EVENT(S)
     */
    public static Schema.Event getEvent(Context context, long eventId) {
        // Wraps the id in a one-element list and returns the first event, or null.
        ArrayList<Long> eventids = new ArrayList<Long>();
        eventids.add(eventId);
        ArrayList<Schema.Event> events = getEvents(context, eventids);
        return (events != null && events.size() > 0) ? events.get(0) : null;
    }
    
    public static Schema.Event getEvent(Context context, String eventId) {
        ArrayList<Long> eventids = new ArrayList<Long>();
        try {
            // A non-numeric id prints the exception and returns null without a request.
            eventids.add(Long.valueOf(eventId));
        } catch ( NumberFormatException nfe ) {
            nfe.printStackTrace();
            return null;
        }
        ArrayList<Schema.Event> events = getEvents(context, eventids);
        return (events != null && events.size() > 0) ? events.get(0) : null;
    }


    public static ArrayList<Schema.Event> getEvents(Context context, Collection<Long> eventIds) {
        // Returns null for null or empty input, and also on no response or a total of 0. This
        // differs from getEventsForUser, which returns an empty list in those cases.
        if (eventIds == null || eventIds.size() == 0)
            return null;

        ArrayList<Schema.Event> events = null;
        final String unsignedQuery = new UrlQuery().addParam("eventids", eventIds).toString();
        ArrayList<Schema.LiveShareEvents> results = (ArrayList<Schema.LiveShareEvents>) makeHttpRequest(context,
                Schema.LiveShareEvents.class, "/GetEvents?", unsignedQuery);
        if (results != null && results.size() > 0) {
            if (results.get(0).total > 0)
                events = new ArrayList<Schema.Event>(Arrays.asList(results.get(0).event));
            else
                Log.d(TAG, "getSignificantEvents: Total was 0.");
        }
        return events;
    }

    public static ArrayList<Schema.Event> getEventsForUser(Context context, String userId) {
        final String unsignedQuery = new UrlQuery().addParam("userids", userId).toString();
        final ArrayList<Schema.LiveShareEvents> events = (ArrayList<Schema.LiveShareEvents>) makeHttpRequest(context,
                Schema.LiveShareEvents.class, "/GetEvents?", unsignedQuery);
        // An empty list comes back for no response or a total of 0.
        return (events == null || events.size() == 0 || events.get(0).total == 0) ?
                new ArrayList<Schema.Event>() : new ArrayList<Schema.Event>(Arrays.asList(events.get(0).event));
    }

    public static ArrayList<Schema.Event> getFeaturedEvents(Context context, boolean cached) {
        ArrayList<Schema.Event> events = new ArrayList<Schema.Event>();

        // Asks only for featured events in the same 14-day window that getSignificantEvents uses,
        // with no location or type filter; the cached flag does not change the query.
        final boolean isFeatured = true;
        final long datetimeMax;
        final long datetimeMin;
        final long now = System.currentTimeMillis();
        int timezoneOffset = DateTimeUtils.getTimeZoneOffset(now);
        // End of the local day, two weeks back.
        final long endOfToday = ((now + timezoneOffset) / DateUtils.DAY_IN_MILLIS + 1) * DateUtils.DAY_IN_MILLIS - timezoneOffset;
        datetimeMax = endOfToday;
        datetimeMin = endOfToday - 1209600000L;

        final String unsignedQuery = new UrlQuery().addParam("featured", isFeatured)
                .addParam("datetime-min", datetimeMin).addParam("datetime-max", datetimeMax).toString();
        ArrayList<Schema.LiveShareEvents> results = (ArrayList<Schema.LiveShareEvents>) makeHttpRequest(context,
                Schema.LiveShareEvents.class, "/GetEvents?", unsignedQuery);
        if (results != null && results.size() > 0) {
            if (results.get(0).total > 0)
                events = new ArrayList<Schema.Event>(Arrays.asList(results.get(0).event));
        }
        return events;
    }

    /*
     * GET HOME
     */
    public static ArrayList<Schema.Event> getHome(Context context, long updated_min, long updated_max) {
        ArrayList<Schema.Event> events = new ArrayList<Schema.Event>();
        // Without a valid session nothing is sent and an empty list is returned.
        final boolean loggedIn = SessionManager.isSessionValid(true);
        if (loggedIn) {
            // A bound of 0 is passed as null instead of as a timestamp.
            final String unsignedQuery = new UrlQuery().addParam("userid", SessionManager.getAuthUser().userid)
                    .addParam("updated-max", (updated_max == 0) ? null : updated_max)
                    .addParam("updated-min", (updated_min == 0) ? null : updated_min).toString();
            final ArrayList<Schema.LiveShareEvents> results = (ArrayList<Schema.LiveShareEvents>) makeHttpRequest(
                    context, Schema.LiveShareEvents.class, "/GetHome?", unsignedQuery);
            if (results != null && results.size() > 0) {
                if (results.get(0).total > 0)
                    events = new ArrayList<Schema.Event>(Arrays.asList(results.get(0).event));
            }
        }
        return events;
    }

    /*
     * GET ITEMS FOR EVENT
     */
    public static ArrayList<Schema.ActivityItem> getItemsForEvent(Context context, String eventid,
            int additionalitems, int limit, boolean filterDeleted) {
        // Passes -1 for both creation and update bounds, which the seven-argument overload turns
        // into null.
        return getItemsForEvent(context, eventid, -1, -1, additionalitems, limit, filterDeleted);
    }

    public static ArrayList<Schema.ActivityItem> getItemsForEvent(Context context, String eventid, long creationmin,
            long updatedmin, int additionalitems) {
        // Defaults to a limit of 50 and passes filterDeleted false.
        return getItemsForEvent(context, eventid, creationmin, updatedmin, additionalitems, 50, false);
    }

    public static ArrayList<Schema.ActivityItem> getItemsForEvent(Context context, String eventid, long offset,
            int limit, boolean filterDeleted) {
        // Pages by offset instead of by creation and update times.
        final String unsignedQuery = new UrlQuery().addParam("eventids", eventid).addParam("offset", offset)
                .addParam("limit", limit).addParam("safe", 0).addParam("filterdeleted", filterDeleted).toString();
        return getActivityStream(context, unsignedQuery);
    }

    public static ArrayList<Schema.ActivityItem> getItemsForEvent(Context context, String eventid, long creationmin,
            long updatedmin, int additionalitems, int limit, boolean filterDeleted) {
        // A negative creationmin or updatedmin is passed as null; 0 and above are sent as they
        // are.
        final String unsignedQuery = new UrlQuery().addParam("eventids", eventid).addParam("limit", limit)
                .addParam("safe", 0).
                addParam("additionalitems", additionalitems).
                addParam("creation-min", (creationmin >= 0) ? creationmin : null).
                addParam("updated-min", (updatedmin >= 0) ? updatedmin : null).
                addParam("filterdeleted", filterDeleted).toString();
        return getActivityStream(context, unsignedQuery);
    }

    public static ArrayList<Schema.ActivityItem> getItemsForUser(Context context, String userid, int limit,
            boolean filterDeleted) {
        // A limit of 0 or less is passed as null.
        final String unsignedQuery = new UrlQuery().addParam("userids", userid).addParam("safe", 0)
                .addParam("limit", (limit > 0) ? limit : null).addParam("filterdeleted", filterDeleted).toString();
        return getActivityStream(context, unsignedQuery);
    }

    public static ArrayList<Schema.ActivityItem> getMediaItem(Context context, String mediaid) {
        // A blank id returns null without a request.
        if (StringUtils.isBlank(mediaid)) {
            return null;
        }

        ArrayList<String> mediaids = new ArrayList<String>();
        mediaids.add(mediaid);
        return getMediaItems(context, mediaids);
    }

    public static ArrayList<Schema.ActivityItem> getMediaItems(Context context, Collection<String> mediaids) {
        // Returns null, not an empty list, for null or empty ids, without a request. Otherwise it
        // asks for at most 100 items.
        if (mediaids == null || mediaids.size() == 0) {
            return null;
        }

        final UrlQuery query = new UrlQuery().addParam("mediaids", mediaids).addParam("limit", 100).addParam("safe", 0);
        return getActivityStream(context, query.toString());
    }

    /*
     * ACTIVITY STREAM API
     */
    private static ArrayList<Schema.ActivityItem> getActivityStream(Context context,
            String unsignedActivityStreamQuery) {
        ArrayList<Schema.ActivityItem> medias = new ArrayList<Schema.ActivityItem>();
        // Holds sUploading, so this read waits for a running uploadMedia and blocks uploads until
        // it finishes. The early returns inside still release the lock.
        synchronized (sUploading) {
            final ArrayList<Schema.ActivityStream> result = (ArrayList<Schema.ActivityStream>) makeHttpRequest(context,
                    Schema.ActivityStream.class, "/GetActivityStream?", unsignedActivityStreamQuery);
            // Never returns null: a missing response or an empty media array both give an empty
            // list.
            if (result == null || result.size() == 0)
                return medias;

            final Schema.ActivityItem[] retMedia = result.get(0).media;
            if (retMedia == null || retMedia.length == 0)
                return medias;

            medias = new ArrayList<Schema.ActivityItem>(Arrays.asList(result.get(0).media));
        }
        return medias;
    }

    public static Schema.User getAuthorForMedia(Context context, String mediaid) {
        Schema.User user = null;
        // Reads the activity stream for one media id without taking sUploading, and returns the
        // user of the first item, or null.
        final String unsignedQuery = new UrlQuery().addParam("mediaids", mediaid).toString();

        ArrayList<Schema.ActivityStream> result = (ArrayList<Schema.ActivityStream>) makeHttpRequest(context,
                Schema.ActivityStream.class, "/GetActivityStream?", unsignedQuery);
        if (result == null || result.size() == 0)
            return user;
        final Schema.ActivityItem[] retMedia = result.get(0).media;
        if (retMedia == null || retMedia.length == 0)
            return user;

        return retMedia[0].user;
    }

    /**
     * Appends each event's id to outBuffer as a comma list and maps that id to the event. Unsynced
     * events use sourceeventid unless skipUnsynced drops them. Synced events 5 and 7 in an empty
     * buffer give "5,7" and keys {5,7}. If the buffer already holds text, a comma goes before the
     * first id.
     */
    public static HashMap<Long, Schema.Event> formatEventsStringAndBuildMap(Context context,
            ArrayList<Schema.Event> events, StringBuilder outBuffer, boolean skipUnsynced) {
        if (events == null) {
            return null;
        }
        HashMap<Long, Schema.Event> eventsMap = new HashMap<Long, Schema.Event>();
        for (int i = 0; i < events.size(); i++) {
            final Schema.Event item = events.get(i);

            if (skipUnsynced && !item.hasbeensynced) {
                continue;
            }

            if (outBuffer.length() > 0) {
                outBuffer.append(',');
            }
            final long eventid = !item.hasbeensynced ? item.sourceeventid : item.eventid;
            eventsMap.put(eventid, item);
            outBuffer.append(eventid);
        }
        return eventsMap;
    }

    public static void getMediaPreviewForEvents(Context context, ArrayList<Schema.Event> events, int previewCount) {
        // Does nothing for null or empty events or a previewCount of 0.
        if (events == null || events.size() == 0 || previewCount == 0) {
            return;
        }

        StringBuilder eventidString = new StringBuilder();
        // Only synced events are requested, so the map is keyed by eventid, matching the eventid
        // on each returned preview.
        HashMap<Long, Schema.Event> eventsMap = formatEventsStringAndBuildMap(context, events, eventidString, true);
        Schema.MediaPreviewRsp.MediaPreview[] medias = getMediaPreviewForEvents(context, eventidString.toString(),
                previewCount);
        if (eventsMap == null || medias == null) {
            return;
        }

        // Runs only after a response arrived, so a failed request leaves old previews in place.
        // Otherwise every event is reset first, so events with no returned media end with previews
        // null instead of stale ones.
        for (Schema.Event event : events) {
            event.previews = null;
        }

        for (int i = 0; i < medias.length; i++) {
            final Schema.MediaPreviewRsp.MediaPreview item = medias[i];
            final Schema.Event event = eventsMap.get(item.eventid);
            if (event.previews == null) {
                // Each new list is pre-sized for previewCount entries.
                event.previews = new ArrayList<Schema.MediaPreviewRsp.MediaPreview>(previewCount);
            }
            event.previews.add(item);
        }
    }

    public static Schema.MediaPreviewRsp.MediaPreview[] getMediaPreviewForEvents(Context context, String eventids,
            int previewCount) {
        // Asks for previewCount previews per event and at most 800 in total for the comma list of
        // ids.
        final String unsignedQuery = new UrlQuery().addParam("eventids", eventids).addParam("previewcount",
                previewCount).addParam("safe", 0).addParam("limit", 800).toString();
        final ArrayList<Schema.MediaPreviewRsp> result = (ArrayList<Schema.MediaPreviewRsp>) makeHttpRequest(context,
                Schema.MediaPreviewRsp.class, "/GetMediaPreview?", unsignedQuery);
        return (result == null || result.size() <= 0) ? null : result.get(0).media;
    }

    /*
     * INTERNAL SESSION API
     */
    public static final Schema.InternalSessionObject createUser(Context context, String firstname, String lastname,
            String password, String email, String phone) {
        Schema.InternalSessionObject iso = null;
        // At least one of email or phone is needed; otherwise null is returned without a request.
        if (StringUtils.isBlank(email) && StringUtils.isBlank(phone)) {
            return iso;
        }
        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        // Sent to the auth server's create_user path as a JSON POST with the parameters in the URL
        // and no body.
        UrlQuery uq = new UrlQuery(ServerConfig.getAuthServerUrl(context), "create_user");
        uq.addParam("firstname", firstname).addParam("lastname", lastname).addParam("password", password)
                .addParam("email", email);
        if (StringUtils.isNotBlank(phone)) {
            // The phone is normalised with formatAsPhoneNumber, the same as in reserveUsers and
            // the auth calls.
            uq.addParam("phone", StrUtils.formatAsPhoneNumber(phone));
        }
        ArrayList<Object> isoarray = jsonRequest.post(uq.toString(), null, null);
        if (isoarray != null && isoarray.size() > 0) {
            iso = (Schema.InternalSessionObject) isoarray.get(0);
            // A non-blank access token means the account exists and is logged in: it is saved as a
            // live-share session and login success is signalled. Otherwise the server's
            // error_description, or "Login Error", is reported as a failed login.
            if (StringUtils.isNotBlank(iso.access_token)) {
                SessionManager.saveSession(context, SessionManager.SESSIONTYPE_LIVESHARE, iso.access_token);
                SessionManager.onLoginSucceeded(context);
            } else {
                final String errstr = StringUtils.isNotBlank(iso.error_description) ? iso.error_description
                        : "Login Error";
                SessionManager.onLoginFailed(errstr);
            }
        }
        return iso;
    }

    public static boolean mergeUsers(Context context, long sourceUserId, long destUserId) {
        // Passing null means the request is signed with the current session user.
        return mergeUsers(context, sourceUserId, destUserId, null);
    }

    public static boolean mergeUsers(Context context, long sourceUserId, long destUserId,
            Schema.AuthUser signWithUser) {
        // Both ids must be positive; otherwise false is returned without a request.
        if ((sourceUserId <= 0) || destUserId <= 0)
            return false;
        final String sourceId = String.valueOf(sourceUserId);
        final String destId = String.valueOf(destUserId);
        try {
            final String unsignedMergeUserQuery = new UrlQuery().addParam("sourceuserid", sourceId)
                    .addParam("destuserid", destId).toString();
            // A non-null signWithUser with a non-zero userid signs this request in place of the
            // session user and has its own msgcount advanced. No login check is requested.
            ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context, Schema.Result.class,
                    "/MergeUser?", unsignedMergeUserQuery, signWithUser);
            if (result != null && result.size() > 0) {
                final Schema.Result results = result.get(0);
                if (results.returncode == 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Any exception during the request is printed, and the method returns false.
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean sendDeviceId(Context context) {
        final Core core = Core.currentCore(context);
        final String androidId = core.getAndroidId();
        final String deviceModel = Build.MODEL;
        final String deviceOSVersion = Build.VERSION.RELEASE;
        final String deviceCountryCode = Locale.getDefault().getCountry();
        final String deviceLanguage = Locale.getDefault().getLanguage();
        final String deviceAppVersion;
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package info can't be read, an empty version string is sent.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceAppVersion = version;

        boolean response = false;
        // Reports the Android id from Core, the device model, OS version, locale country and
        // language, and the app's versionName under bundle.
        final String unsignedReportLaunchQuery = new UrlQuery().addParam("udid", androidId).addParam("model",
                deviceModel).addParam("os", "Android").addParam("os_version", deviceOSVersion).addParam("country",
                deviceCountryCode).addParam("language", deviceLanguage).addParam("bundle", deviceAppVersion).toString();
        // No login check; the request is still signed when a session user exists.
        ArrayList<Schema.Result> result = (ArrayList<Schema.Result>) makeHttpRequest(context, Schema.Result.class,
                "/report/launch?", unsignedReportLaunchQuery);
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            if (results != null && results.returncode == 0) {
                response = true;
            }
        }
        return response;
    }

    public static boolean sendForgotPassword(Context context, String contactInfo) {
        if (StringUtils.isBlank(contactInfo)) {
            return false;
        }
        JSONRequest jsonRequest = new JSONRequest(Schema.Result.class, "");
        UrlQuery uq = new UrlQuery(ServerConfig.getAuthServerUrl(context), "send_forgot_password");
        // Text recognised by StrUtils.isPhoneNumber is sent as a formatted phone; anything else is
        // sent as an email.
        if (StrUtils.isPhoneNumber(contactInfo)) {
            uq.addParam("phone", StrUtils.formatAsPhoneNumber(contactInfo));
        } else {
            uq.addParam("email", contactInfo);
        }
        ArrayList<Object> array = jsonRequest.post(uq.toString(), null, null);
        // True whenever any parsed response came back, regardless of its content.
        return array != null;
    }

    private static ArrayList<? extends Schema.Result> makeHttpRequest(Context context,
            Class<? extends Schema.Result> resultClass, String httpMethod, String unsignedQuery) {
        // Signed with the session user if one exists, with no body and no login check.
        return makeHttpRequest(context, resultClass, httpMethod, unsignedQuery, null, null, null, null, false);
    }

    private static ArrayList<? extends Schema.Result> makeHttpRequest(Context context,
            Class<? extends Schema.Result> resultClass, String httpMethod, String unsignedQuery,
            Schema.AuthUser authUser) {
        // Signed with authUser when it is non-null and has a non-zero userid, otherwise with the
        // session user.
        return makeHttpRequest(context, resultClass, httpMethod, unsignedQuery, null, null, null, authUser, false);
    }

    private static ArrayList<? extends Schema.Result> makeHttpRequest(Context context,
            Class<? extends Schema.Result> resultClass, String httpMethod, String unsignedQuery,
            boolean isLoginRequired) {
        // The same as the plain form, but loginRequired is called before the request.
        return makeHttpRequest(context, resultClass, httpMethod, unsignedQuery, null, null, null, null,
                isLoginRequired);
    }

    /*
     * HTTP REQUEST UTILS
     */
    private static ArrayList<? extends Schema.Result> makeHttpRequest(Context context,
            Class<? extends Schema.Result> resultClass, String httpMethod, String unsignedQuery, byte[] data,
            String type, Map<String, String> params, Schema.AuthUser authUser, boolean isLoginRequired) {
        // The request blocks, so callers must be off the main thread; the assert only fires when
        // Java assertions are enabled.
        assert Thread.currentThread() != Core.getMainThread();

        if (isLoginRequired) {
            // The outcome of loginRequired is not checked, and the request is sent either way.
            SessionManager.loginRequired(context);
        }

        // Each generateSignedQuery call advances the signer's msgcount, so every request,
        // including the retry, carries a fresh message id and timestamp.
        final String signedQuery = generateSignedQuery(context, unsignedQuery, authUser);
        final String uri = ServerConfig.getLiveShareUrl(context) + httpMethod + signedQuery;
        final XMLRequest request = new XMLRequest(context, resultClass, "");
        // data, type and params are passed to XMLRequest unchanged and are reused for the retry.
        ArrayList<? extends Schema.Result> response = (ArrayList<? extends Schema.Result>) request.get(uri, data,
                type, params);

        // On an expired session, retry once if the session could be renewed, signed with the new one.
        if (!verifyResultCode(response)) {
            // Retries only when SessionManager reports the session renewed. The query is signed
            // again so it picks up the renewed credentials. A retry that also reports expiry is
            // returned as is.
            if (SessionManager.onSessionExpired(context)) {
                final String retryUri = ServerConfig.getLiveShareUrl(context) + httpMethod
                        + generateSignedQuery(context, unsignedQuery, authUser);
                final XMLRequest retryRequest = new XMLRequest(context, resultClass, "");
                response = (ArrayList<? extends Schema.Result>) retryRequest.get(retryUri, data, type, params);
            }
        }
        
        return response;
    }

    /*
     * VERIFY RESULT CODE
     */
    private static boolean verifyResultCode(ArrayList<? extends Schema.Result> result) {
        // A null or empty response counts as valid, so network failures never trigger the retry.
        // Codes 0x3000000 to 0x3000020 inclusive are handled as an expired session; any other
        // non-zero code is logged but still passes.
        if (result != null && result.size() > 0) {
            final Schema.Result results = result.get(0);
            if ((results.returncode >= 0x3000000) && (results.returncode <= 0x3000020)) {
                Log.d(TAG, "verifyResultCode: sessionID expired, result.returncode: " + results.returncode);
                return false;
            } else if (results.returncode != 0) {
                Log.d(TAG, "verifyResultCode: result.returncode: " + results.returncode);
            }
        }
        return true;
    }

    /*
     * GENERATE SIGNED QUERY
     */
    private static String generateSignedQuery(Context context, String queryParams) {
        return generateSignedQuery(context, queryParams, null);
    }

    private static String generateSignedQuery(Context context, String unsignedQuery, Schema.AuthUser passedInUser) {

        // The client string is always appended, so even an unsigned query carries clienttype and
        // clientversion.
        String query = unsignedQuery + getClientString(context);
        // A passed-in user with userid 0 falls back to the session user; with neither, the query
        // goes out unsigned.
        final Schema.AuthUser user = (passedInUser != null && passedInUser.userid != 0) ? passedInUser
                : SessionManager.getAuthUser();
        if (user != null) {

            // msgcount is read and then incremented on the shared AuthUser object, so repeated
            // calls with the same user each take the next message id.
            final long msgid = user.msgcount;
            final long sessionid = user.sessionid;
            user.msgcount++;
            final long timestamp = System.currentTimeMillis();
            final String sessionKey = user.sessionkey;

            // For user 42, msgid 7, session 3 and time T, this appends
            // &authuserid=42&authmsgid=7&authsessionid=3&authtimestamp=T.
            query = query + "&authuserid=" + user.userid + "&authmsgid=" + msgid + "&authsessionid=" + sessionid
                    + "&authtimestamp=" + timestamp;

            String checksum;
            try {
                // The digest input is sessionid, msgid, timestamp and userid as decimal strings,
                // then the full query including those auth fields, then the session key, UTF-8
                // encoded. It is hex-encoded afterwards. Anything appended after this line is
                // outside the digest.
                final MessageDigest md = MessageDigest.getInstance("SHA");
                checksum = Hex.encodeHexString(md.digest((Long.toString(sessionid) + Long.toString(msgid)
                        + Long.toString(timestamp) + Long.toString(user.userid) + query + sessionKey).getBytes("utf-8")));
                query = query + "&authchecksum=" + checksum;

            } catch (Exception ex) {
                // The query is sent without a checksum.
            }
        }
        return query;
    }

    //
    // AUTH SERVER SPECIFIC FUNCTIONS
    //
    /*
     * AUTH SERVER AUTHENTICATION
     */
    public static final Schema.InternalSessionObject authenticateISWithLiveshare(Context context, String identifier,
            String password) {
        // Identifiers recognised as phone numbers are normalised and sent with provider phone; all
        // others go with provider email.
        boolean isPhone = StrUtils.isPhoneNumber(identifier);

        final UrlQuery uq = new UrlQuery().addParam("x_provider", isPhone ? "phone" : "email").addParam("identifier",
                isPhone ? StrUtils.formatAsPhoneNumber(identifier) : identifier).addParam("password", password);

        return authenticateIS(context, uq, SessionManager.SESSIONTYPE_LIVESHARE);
    }

    public static final Schema.InternalSessionObject authenticateISWithFacebook(Context context) {
        final Facebook session = Facebook.getSession();

        // Exchanges the current Facebook access token for an internal session of type
        // SESSIONTYPE_FACEBOOK.
        final UrlQuery uq = new UrlQuery().addParam("x_provider", "facebook").addParam("fb_token",
                session.getAccessToken());

        Schema.InternalSessionObject iso = authenticateIS(context, uq, SessionManager.SESSIONTYPE_FACEBOOK);

        if (iso != null) {
            // Hand the returned token to the Facebook session.
            Facebook.getSession().setToken(iso.access_token);
        }

        return iso;
    }

    private static final Schema.InternalSessionObject authenticateIS(Context context, UrlQuery uq, int sessionType) {
        Schema.InternalSessionObject iso = null;
        // The URL carries every parameter from uq after the auth path; the POST has no body.
        final String url = new UrlQuery(ServerConfig.getAuthServerUrl(context), "auth").addParams(uq).toString();
        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        ArrayList<Object> isoarray = jsonRequest.post(url, null, null);
        if (isoarray != null && isoarray.size() > 0) {
            iso = (Schema.InternalSessionObject) isoarray.get(0);

            // Same outcome rule as createUser, except that the session is saved under the
            // sessionType passed in.
            if (StringUtils.isNotBlank(iso.access_token)) {
                SessionManager.saveSession(context, sessionType, iso.access_token);
                SessionManager.onLoginSucceeded(context);
            } else {
                final String errstr = StringUtils.isNotBlank(iso.error_description) ? iso.error_description
                        : "Login Error";
                SessionManager.onLoginFailed(errstr);
            }
        }
        return iso;
    }

    /*
     * AUTH SERVER UPDATE USER
     */

    public static boolean changePassword(Context context, String oldpw, String newpw) {
        final String url = ServerConfig.getAuthServerUrl(context) + "/update_user";
        // Unlike the live-share calls, these auth-server calls are unsigned: the token from
        // SessionManager travels in a form-encoded POST body.
        final String uploadData = new UrlQuery().addParam("oauth_token", SessionManager.getToken())
                .addParam("password", newpw).addParam("old_password", oldpw).toString();

        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        Schema.InternalSessionObject iso = null;
        ArrayList<Object> array = jsonRequest.post(url, uploadData.getBytes(), MIME_FORM_URLENCODED);
        if (array != null && array.size() > 0) {
            iso = (Schema.InternalSessionObject) array.get(0);
        }

        // Succeeds when a response list came back and its first element, if there is one, has a
        // blank error; a null list is a failure.
        return (array != null && (iso == null || StringUtils.isBlank(iso.error)));
    }

    public static boolean updateUser(Context context, String firstname, String lastname) {
        final String url = ServerConfig.getAuthServerUrl(context) + "/update_user";
        final String uploadData = new UrlQuery().addParam("oauth_token", SessionManager.getToken())
                .addParam("firstname", firstname).addParam("lastname", lastname).toString();

        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        Schema.InternalSessionObject iso = null;
        ArrayList<Object> array = jsonRequest.post(url, uploadData.getBytes(), MIME_FORM_URLENCODED);
        if (array != null && array.size() > 0) {
            iso = (Schema.InternalSessionObject) array.get(0);
        }

        // Same success rule as changePassword; on success SessionManager is told that user data
        // was added.
        final boolean success = (array != null && (iso == null || iso.error == null || iso.error.length() == 0));
        if (success) {
            SessionManager.onUserInfoChanged(context, SessionManager.USERINFOCHANGED_DATA_ADDED);
        }
        return success;
    }

    public static Schema.UserList getUserProfile(Context context) {
        // Asks for the profile as XML so XMLRequest can parse it into UserList, with the token in
        // the URL and no signing.
        final String unsignedQuery = new UrlQuery(ServerConfig.getAuthServerUrl(context), "users/me").addParam(
                "oauth_token", SessionManager.getToken()).addParam("format", "xml").toString();
        XMLRequest xmlrequest = new XMLRequest(context, Schema.UserList.class, "");
        ArrayList<Schema.UserList> profileList = (ArrayList<Schema.UserList>) xmlrequest.get(unsignedQuery, null,
                null, null);
        if (profileList != null && profileList.size() > 0) {
            return profileList.get(0);
        }
        return null;
    }

    public static boolean uploadProfilePic(Context context, byte[] bytes) {
        // The JPEG bytes are the POST body; on success SessionManager is told the picture changed.
        final String unsignedQuery = ServerConfig.getAuthServerUrl(context) + new UrlQuery("/upload_profile_pic")
                .addParam("oauth_token", SessionManager.getToken()).toString();
        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        Schema.InternalSessionObject iso = null;
        ArrayList<Object> array = jsonRequest.post(unsignedQuery, bytes, MIME_IMAGE_JPEG);
        if (array != null && array.size() > 0) {
            iso = (Schema.InternalSessionObject) array.get(0);
        }
        final boolean success = (array != null && (iso == null || iso.error == null || iso.error.length() == 0));
        if (success) {
            SessionManager.onUserInfoChanged(context, SessionManager.USERINFOCHANGED_PICTURE);
        }
        return success;
    }

    public static boolean addCredentials(Context context, String id, String credType) {
        final UrlQuery uq = new UrlQuery(ServerConfig.getAuthServerUrl(context), "add_credentials");
        uq.addParam("oauth_token", SessionManager.getToken()).addParam("x_provider", credType);

        // facebook sends id as fb_token, phone normalises id, and any other type sends id as
        // identifier as is. A null credType throws NullPointerException at the equals call.
        if (credType.equals("facebook")) {
            uq.addParam("fb_token", id);
        } else if (credType.equals("phone")) {
            uq.addParam("identifier", StrUtils.formatAsPhoneNumber(id));
        } else {
            uq.addParam("identifier", id);
        }
        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        Schema.InternalSessionObject iso = null;
        ArrayList<Object> array = jsonRequest.post(uq.toString(), null, null);
        if (array != null && array.size() > 0) {
            iso = (Schema.InternalSessionObject) array.get(0);
        }
        // Same success rule as updateUser, followed by a data-added notification.
        final boolean success = (array != null && (iso == null || iso.error == null || iso.error.length() == 0));
        if (success) {
            SessionManager.onUserInfoChanged(context, SessionManager.USERINFOCHANGED_DATA_ADDED);
        }
        return success;
    }

    public static boolean removeAccount(Context context, String id) {
        final UrlQuery uq = new UrlQuery(ServerConfig.getAuthServerUrl(context), "remove_account");
        // account_id names the linked account to remove; on success SessionManager is told data
        // was removed.
        uq.addParam("oauth_token", SessionManager.getToken()).addParam("account_id", id);
        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        Schema.InternalSessionObject iso = null;
        ArrayList<Object> array = jsonRequest.post(uq.toString(), null, null);
        if (array != null && array.size() > 0) {
            iso = (Schema.InternalSessionObject) array.get(0);
        }
        final boolean success = (array != null && (iso == null || iso.error == null || iso.error.length() == 0));
        if (success) {
            SessionManager.onUserInfoChanged(context, SessionManager.USERINFOCHANGED_DATA_REMOVED);
        }
        return success;
    }

    public static void sendConfirmation(Context context, String credType, String idText) {
        // credType becomes the parameter name, so "email" and x give /send_confirmation with
        // email=x. The response is ignored.
        final String url = ServerConfig.getAuthServerUrl(context)
                + new UrlQuery("/send_confirmation").addParam(credType, idText).toString();

        JSONRequest jsonRequest = new JSONRequest(Schema.InternalSessionObject.class, "");
        jsonRequest.get(url);
    }

    /*
     * GET CLIENT STRING
     */
    private static final String getClientString(Context context) {
        // Built on first use from Core.getVersionCode and starts with &, so it can be appended to
        // a query or form body; version 12 gives "&clienttype=2&clientversion=12".
        if (sClientString == null) {
            int clientVersion = Core.getVersionCode(context);
            sClientString = "&clienttype=2&clientversion=" + clientVersion;
        }
        return sClientString;
    }

    //
    // SPECIFIC SERVER REQUESTS
    //
    public static final Schema.AuthUser authenticateUser(Context context) {
        // SESSIONTYPE_NONE with an empty token makes the full overload use the stored session type
        // and token.
        return authenticateUser(context, SessionManager.SESSIONTYPE_NONE, "");
    }

    /*
     * AUTHENTICATEUSER
     */
    public static final Schema.AuthUser authenticateUser(Context context, int sessionType, String sessionToken) {
        final String postData;
        // Builds a form body such as sessiontoken=abc&clienttype=2&clientversion=12, using the key
        // invitetoken instead for invitation sessions.
        if (sessionType == SessionManager.SESSIONTYPE_NONE) {
            // An invitation session authenticates with an invite token.
            postData = (SessionManager.getSessionType() == SessionManager.SESSIONTYPE_INVITATION ? "invitetoken=" : "sessiontoken=")
                    + SessionManager.getToken() + getClientString(context);
        } else {
            postData = (sessionType == SessionManager.SESSIONTYPE_INVITATION ? "invitetoken=" : "sessiontoken=")
                    + sessionToken + getClientString(context);
        }
        String uriString = ServerConfig.getLiveShareUrl(context) + "/AuthenticateUser";
        // For two specific server hosts, the URL is switched to https before sending.
        if (uriString.contains("app.service.example") || uriString.contains("app-stage.service.example")) {
            uriString = uriString.replace("http://", "https://");
        }
        final XMLRequest request = new XMLRequest(context, Schema.AuthUser.class, "");
        // Posted form-encoded with no signing, no expired-session retry and no result-code check;
        // returns the first AuthUser or null.
        final ArrayList<Schema.AuthUser> users = (ArrayList<Schema.AuthUser>) request.get(uriString,
                postData.getBytes(), MIME_FORM_URLENCODED, null);
        Schema.AuthUser authuser = null;
        if (users != null && users.size() > 0) {
            authuser = users.get(0);
        }
        return authuser;
    }

    //
    // FACEBOOK SERVER REQUESTS
    //
    public static Schema.FriendList getFriendsList(Context context) {
        final Bundle params = new Bundle();
        // Asks the Graph API for only the picture and name fields of each friend.
        params.putString("fields", "picture,last_name,first_name");

        final Facebook session = Facebook.getSession();
        try {
            final String res = session.request("me/friends", params, "GET");

            ReflectiveDataParser parser = new ReflectiveDataParser(Schema.FriendList.class, "");
            // The JSON reply is fed through XMLBridgeContentHandler into the parser's content
            // handler, so the same reflective mapping used for XML fills Schema.FriendList.
            XMLBridgeContentHandler xmlbridge = new XMLBridgeContentHandler(parser.getContentHandler());
            final JSONParser jsonParser = new JSONParser();
            try {
                // A parse failure is printed, and whatever the parser produced up to then is still
                // checked below.
                jsonParser.parse(res, xmlbridge, false);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            // Returns the first parsed FriendList; an empty result, or any IO failure caught
            // below, ends in null.
            ArrayList<Object> results = parser.getResults();
            if (results.size() > 0) {
                return (Schema.FriendList) results.get(0);
            }
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean checkPermissions(String permission) {
        boolean checkPermission = false;
        // Gated on the app session being valid, while the token sent comes from the Facebook
        // session.
        if (SessionManager.isSessionValid()) {
            // See if we have that permission.
            String fqlQuery = "select " + permission + " from permissions where uid = me()";
            // The permission name is inserted into the FQL text as given, and the reply is
            // requested as JSON.
            Bundle params = new Bundle();
            params.putString("format", "json");
            params.putString("access_token", Facebook.getSession().getAccessToken());
            params.putString("query", fqlQuery);
            try {
                String res = Util.openUrl("https://api.facebook.com/method/fql.query", "GET", params);
                // Any '1' anywhere in the reply text is treated as the permission being present;
                // IO and URL errors leave the result false.
                if (res.contains("1")) {
                    checkPermission = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return checkPermission;
    }
}
