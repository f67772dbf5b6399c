/*
 * Shows the signed-in user's notifications in an expandable list, with one section for each kind
 * that has entries: invitations, activity on the user's own photos, activity in streams, and
 * notifications flagged received. onCreate posts mGetNotifications as work. It fetches the
 * notifications and hands them to NotificationListAdapter.setData, which resolves the referenced
 * events, users, photos and comments into id maps, files each notification into NotificationGroup
 * lists, and then posts a UI task that expands every section. The row builders read those maps to
 * compose captions, marking names, streams and comments with token pairs that become clickable,
 * colored spans. The Done button posts setAllNotificationsRead and finishes the screen.
 */
package com.velrerio.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.activity.shared.LiveShareExpandableListActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.network.Schema.ActivityItem;
import com.velrerio.network.Schema.AuthUser;
import com.velrerio.network.Schema.Comments;
import com.velrerio.network.Schema.Event;
import com.velrerio.network.Schema.MediaPreviewRsp;
import com.velrerio.network.Schema.Notifications;
import com.velrerio.network.Schema.User;
import com.velrerio.utils.DateTimeUtils;
import com.velrerio.utils.StrUtils;
import com.velrerio.views.shared.ItemThumbnail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * mInflater and mAdapter are set in onCreate before mGetNotifications is posted, so the adapter's
 * row builders and the posted runnables can rely on both.
 */
public class NotificationsListActivity extends LiveShareExpandableListActivity {

    private static final String TAG = "NotificationsListActivity";

    /**
     * Resolution passed to ItemThumbnail.setItem for the single large photo in my-content rows and
     * stream comment headers; the four-slot preview strips call setItem without one.
     */
    private static final Schema.RequestedResolution sWideResolution = Schema.RequestedResolution.LOW_DENSITY_SCREEN;

    private LayoutInflater mInflater;

    private NotificationListAdapter mAdapter;

    /**
     * Title image shown for this screen.
     */
    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_notifications;
    }

    /**
     * Keeps four section lists of NotificationGroup, and mCurrentGroups maps list positions to
     * section types. Each group holds NotificationSets, and each row builder walks those sets and
     * switches on the set's notification type to add captions, thumbnails and comment entries.
     */
    public class NotificationListAdapter extends BaseExpandableListAdapter {

        /**
         * Thumbnail slots per preview strip, and the preview count requested for each event. It
         * must not exceed the length of mPreviewResIds, because both preview loops index that
         * array up to this count.
         */
        private static final int PREVIEW_COUNT = 4;

        private static final String TAG = "NotificationListAdapter";

        /**
         * Values of Notification.type handled here; a notification of any other type matches no
         * case in sortGroups and is never shown.
         */
        public static final int NOTIFICATION_PHOTOS_ADDED = 1;

        public static final int NOTIFICATION_PHOTO_LIKED = 2;

        public static final int NOTIFICATION_INVITATION = 3;

        public static final int NOTIFICATION_PHOTO_COMMENTED = 4;
        
        /**
         * Marker pairs placed around a run of caption text so that StrUtils.setSpanBetweenTokens
         * can apply styles to what lies between each pair; the four differ so each name or link is
         * matched only by its own pair.
         */
        private static final String TOKEN = "@@@@";
        private static final String TOKEN2 = "####";
        private static final String TOKEN3 = "$$$$";
        private static final String TOKEN4 = "~~~~";
        
        /**
         * Indexed by a name's position in a photos-added caption: the first name is wrapped in
         * TOKEN, the second in TOKEN2, the third in TOKEN3.
         */
        private final String TOKENS[] = {TOKEN, TOKEN2, TOKEN3, TOKEN4};

        // Order of appearance of the groups.
        // Group types: 1 = invitations, 2 = my content, 3 = my streams, 4 = read notifications.
        private final int mGroupOrder[] = {
            NotificationGroup.GROUP_INVITATIONS,
            NotificationGroup.GROUP_MYCONTENT,
            NotificationGroup.GROUP_MYSTREAMS,
            NotificationGroup.GROUP_READNOTIFICATIONS
        };
        
        /**
         * Section types in display order, holding only the sections whose list had at least one
         * group when setData ran; its size is the group count the list view sees.
         */
        private final ArrayList<Integer> mCurrentGroups = new ArrayList<Integer>(mGroupOrder.length);
        
        /**
         * View ids of the four preview thumbnails, looked up both in the invitation layout and in
         * the added-photos strip layout.
         */
        private final int mPreviewResIds[] = new int[] {        
                R.id.notification_invitation_eventpreview1,
                R.id.notification_invitation_eventpreview2,
                R.id.notification_invitation_eventpreview3,
                R.id.notification_invitation_eventpreview4,
        };

        /**
         * A photos-added caption names at most this many distinct users; later users are not
         * named.
         */
        private static final int MYSTREAMS_PHOTOS_ADDED_NAMES_THRESHOLD = 3;

        /**
         * My-content like captions name up to three likers and then summarize the rest as "and N
         * others".
         */
        private static final int MYCONTENT_PHOTO_LIKED_NAMES_THRESHOLD = 3;

        /**
         * Stream like captions name up to three likers and give no count for the rest.
         */
        private static final int MYSTREAMS_PHOTOS_LIKED_NAMES_THRESHOLD = 3;

        /**
         * Section lists filled by sortGroups. A notification flagged received goes to
         * mReadNotifications whatever its type, and its group keeps the type it would otherwise
         * have had, so getChildView can pick the matching builder.
         */
        private final ArrayList<NotificationGroup> mInvitations = new ArrayList<NotificationGroup>();

        private final ArrayList<NotificationGroup> mMyContent = new ArrayList<NotificationGroup>();

        private final ArrayList<NotificationGroup> mMyStreams = new ArrayList<NotificationGroup>();

        private final ArrayList<NotificationGroup> mReadNotifications = new ArrayList<NotificationGroup>();

        /**
         * Id resolution maps. downloadNotificationData first inserts every needed id with a null
         * value and then overwrites the entries the server returns. A key still mapped to null
         * means the lookup failed, which sortGroups and the builders test.
         */
        private HashMap<Long, Schema.Event> mEventIdMap = new HashMap<Long, Schema.Event>();

        /**
         * Filled with the param1 strings and then with String.valueOf(userid) from the reply, so
         * both must format an id the same way for an entry to resolve.
         */
        private HashMap<String, Schema.User> mUserIdMap = new HashMap<String, Schema.User>();

        /**
         * Filled with param2 strings and then with String.valueOf(mediaid) from the reply.
         */
        private HashMap<String, Schema.ActivityItem> mMediaIdMap = new HashMap<String, Schema.ActivityItem>();

        /**
         * Filled with param4 strings and then with String.valueOf(commentid). Unlike the other
         * three maps, it is not cleared at the start of downloadNotificationData.
         */
        private HashMap<String, Schema.Comments.Comment> mCommentIdMap = new HashMap<String, Schema.Comments.Comment>();

        /**
         * Download and grouping run inside a task given to Core.postWorkTask, so the server calls
         * do not run on the calling thread. A UI task is then posted to reveal and expand the
         * list. Sections are appended to mCurrentGroups in mGroupOrder order and only when
         * non-empty; nothing here clears mCurrentGroups first.
         */
        public void setData(final ArrayList<Notifications.Notification> notifications) {
            Core.postWorkTask(new Runnable() {
                public void run() {
                    // Must run before sortGroups, which filters on the resolved maps.
                    downloadNotificationData(notifications);

                    sortGroups(notifications);

                    // Example: with only stream activity and received notifications,
                    // mCurrentGroups becomes [GROUP_MYSTREAMS, GROUP_READNOTIFICATIONS] and the
                    // list shows two sections.
                    for (int groupType : mGroupOrder) {
                        if (getGroupList(groupType).size() > 0)
                            mCurrentGroups.add(groupType);
                    }

                    if (App.DEBUG) {
                        debugPrintGroups();
                    }

                    // List view and adapter changes are posted with postUiTask instead of being
                    // made from the work task.
                    Core.postUiTask(new Runnable() {
                        public void run() {
                            getExpandableListView().setVisibility(View.VISIBLE);
                            // Expands every section, because onCreate's group click listener
                            // consumes taps on group headers, so the user cannot expand them.
                            for (int i = 0; i < mAdapter.getGroupCount(); i++)
                                getExpandableListView().expandGroup(i);

                            // Makes the list rebuild its rows from the now-filled section lists.
                            notifyDataSetChanged();

                            hideProgress();
                        }
                    });
                }
            });
        }

        /**
         * Makes four server requests in order: events, users, media items, then comments. A stage
         * whose reply is null or empty returns at once, leaving that stage's map and every later
         * map holding only null values. Example: an empty event reply stops before users are
         * fetched, so sortGroups later drops every invitation, like and comment, while
         * photos-added notifications are still filed.
         */
        private void downloadNotificationData(
                ArrayList<Notifications.Notification> notifications) {

            // Build list of all ids that we need to resolve
            mEventIdMap.clear();
            mUserIdMap.clear();
            mMediaIdMap.clear();
            for (Notifications.Notification n : notifications) {
                // Every notification contributes its param1 as a user id, including types whose
                // rows may not use it.
                mUserIdMap.put(n.param1, null);
                // An eventid of 0 is not requested; such a notification's group criteria is still
                // the string "0".
                if (n.eventid != 0)
                    mEventIdMap.put(n.eventid, null);
                // Every type except invitations carries a media id in param2.
                if (n.type != NOTIFICATION_INVITATION)
                    mMediaIdMap.put(n.param2, null);
                // Only comment notifications carry a comment id, in param4.
                if (n.type == NOTIFICATION_PHOTO_COMMENTED)
                    mCommentIdMap.put(n.param4, null);
            }

            // Download the data
            ArrayList<Event> events = LiveShareServerAdapter.getEvents(NotificationsListActivity.this, mEventIdMap.keySet());
            // With no events, nothing else is fetched and the user, media and comment maps keep
            // only null values.
            if (events == null || events.size() == 0)
                return;
            for (Event e : events)
                mEventIdMap.put(e.eventid, e);


            // Requests PREVIEW_COUNT previews for the fetched events. Its return value is not
            // used; getInvitationView reads previews from these same Event objects.
            LiveShareServerAdapter.getMediaPreviewForEvents(NotificationsListActivity.this, events, PREVIEW_COUNT);

            // All user ids go in one comma-separated string; keys 12 and 40 become "12,40" or
            // "40,12", following HashMap order.
            Schema.UserInfo userInfo = LiveShareServerAdapter.getUserInfo(NotificationsListActivity.this,
                    StringUtils.join(mUserIdMap.keySet(), ','));
            // A reply with no users stops here, so media items and comments stay unresolved.
            if (userInfo == null || userInfo.user == null || userInfo.user.length == 0)
                return;

            for (Schema.User u : userInfo.user)
                mUserIdMap.put(String.valueOf(u.userid), u);

            // Fetches the media items for every collected param2, including ones that later turn
            // out deleted.
            ArrayList<ActivityItem> items = LiveShareServerAdapter.getMediaItems(
                    NotificationsListActivity.this, mMediaIdMap.keySet());
            // A null reply leaves all media unresolved, and comments are not fetched.
            if (items == null)
                return;
            for (Schema.ActivityItem item : items)
                mMediaIdMap.put(String.valueOf(item.mediaid), item);

            // Comments are requested by id, with 0L as the third argument.
            ArrayList<Comments.Comment> comments = LiveShareServerAdapter
                    .getMediaComments(NotificationsListActivity.this, mCommentIdMap.keySet(), 0L);
            if (comments == null)
                return;
            for (Comments.Comment c : comments)
                mCommentIdMap.put(String.valueOf(c.commentid), c);
        }

        /**
         * Overload with no set criteria, used for invitations, my-content notifications and
         * photos-added notifications.
         */
        private void addNotification(Notifications.Notification n, int groupType, String groupCriteria) {
            addNotification(n, groupType, groupCriteria, null);
        }
        
        /**
         * Picks the destination list, finds or creates the group that matches the criteria, and
         * adds the notification to it. setCriteria is passed through to the group unread here;
         * sortGroups supplies the media id only for likes and comments on other users' photos.
         */
        private void addNotification(Notifications.Notification n, int groupType, String groupCriteria,
                String setCriteria) {
            ArrayList<NotificationGroup> notificationGroupList;
            // A received notification always lands in the read section, but the new group is still
            // created with groupType, which getChildView uses to choose its builder.
            if (n.received) {
                notificationGroupList = mReadNotifications;
            } else {
                notificationGroupList = getGroupList(groupType);
            }

            // "My content" groups are keyed by media id (1), all others by event id (0)
            int criteriaType = (groupType == NotificationGroup.GROUP_MYCONTENT) ? NotificationGroup.CRITERIATYPE_MEDIAID : NotificationGroup.CRITERIATYPE_EVENTID;

            // Linear search through the list; the first group with an equal criteria type and
            // value is reused, so repeat notifications for one photo or stream merge into one row.
            NotificationGroup group = findGroup(notificationGroupList, groupCriteria, criteriaType);
            if (group == null) {
                group = new NotificationGroup(groupType, groupCriteria, criteriaType);
                notificationGroupList.add(group);
            }

            // Add the notification to the group
            group.addNotification(n, setCriteria);
        }

        /**
         * Files each notification by type using the resolved maps, then sorts each section list
         * with NotificationGroup's natural ordering. A like or comment goes to my-content when the
         * photo's owner is the signed-in user and to my-streams otherwise. Photos-added
         * notifications always go to my-streams, keyed by event.
         */
        private void sortGroups(ArrayList<Notifications.Notification> notifications) {
            // Read once; its userid decides below whether a liked or commented photo belongs to
            // the signed-in user.
            AuthUser user = SessionManager.getAuthUser();
            for (Notifications.Notification n : notifications) {
                // Invitation and stream groups are keyed by this string form of the event id,
                // which getMyStreamsView parses back with Long.valueOf.
                String eventId = String.valueOf(n.eventid);

                switch (n.type) {
                    case NOTIFICATION_INVITATION:
                        // An invitation whose stream or inviter was not resolved is dropped too, as
                        // its row names both.
                        if (mEventIdMap.get(n.eventid) == null || mUserIdMap.get(n.param1) == null)
                            break;
                        addNotification(n, NotificationGroup.GROUP_INVITATIONS, eventId);
                        break;
                    case NOTIFICATION_PHOTO_LIKED:
                    case NOTIFICATION_PHOTO_COMMENTED:
                        // param2 holds the media id, as collected in downloadNotificationData.
                        String mediaId = n.param2;
                        ActivityItem item = mMediaIdMap.get(mediaId);
                        // A photo that did not resolve or is flagged deleted produces no row at
                        // all.
                        if (item == null || item.deleted)
                            break;
                        // Own photo: one group per media id. Other users' photo: one group per
                        // event, with the media id passed as set criteria.
                        if (item.user.userid == user.userid) {
                            addNotification(n, NotificationGroup.GROUP_MYCONTENT,
                                        mediaId);                                
                        } else {
                            addNotification(n, NotificationGroup.GROUP_MYSTREAMS,
                                        eventId, mediaId);
                        }
                        break;
                    // No lookup is checked for this type, so these notifications are filed even
                    // when the event, users or media did not resolve.
                    case NOTIFICATION_PHOTOS_ADDED:
                        addNotification(n, NotificationGroup.GROUP_MYSTREAMS, eventId);
                }
            }

            // Sort the data
            Collections.sort(mInvitations);
            Collections.sort(mMyContent);
            Collections.sort(mMyStreams);
            Collections.sort(mReadNotifications);
        }

        /**
         * Log label for a notification type; an unknown type gives null, which the log
         * concatenation prints as "null".
         */
        private String debugGetTypeString(int type) {
            String s = null;

            switch (type) {
                case NotificationListAdapter.NOTIFICATION_INVITATION:
                    s = "INVITATIONS";
                    break;
                case NotificationListAdapter.NOTIFICATION_PHOTO_COMMENTED:
                    s = "PHOTO COMMENTED";
                    break;
                case NotificationListAdapter.NOTIFICATION_PHOTO_LIKED:
                    s = "PHOTO LIKED";
                    break;
                case NotificationListAdapter.NOTIFICATION_PHOTOS_ADDED:
                    s = "PHOTOS ADDED";
                    break;
            }

            return s;

        }

        /**
         * Logs section sizes and the set breakdown of my-content and my-streams groups; setData
         * calls it only when App.DEBUG is set.
         */
        private void debugPrintGroups() {
            Log.d(TAG, "Invitations are " + mInvitations.size());
            Log.d(TAG, "------------------------------------");
            Log.d(TAG, "Activity on my content groups are " + mMyContent.size());
            for (NotificationGroup g : mMyContent) {
                Log.d(TAG, "notification group size is " + g.getSize());
                for (NotificationSet s : g.getSets()) {
                    Log.d(TAG, "    set size is " + s.getSize() + " and type is "
                            + debugGetTypeString(s.getType()));
                }
            }
            Log.d(TAG, "------------------------------------");
            Log.d(TAG, "Activity on my streams groups are " + mMyStreams.size());
            for (NotificationGroup g : mMyStreams) {
                Log.d(TAG, "notification group size is " + g.getSize());
                for (NotificationSet s : g.getSets()) {
                    Log.d(TAG, "    set size is " + s.getSize() + " and type is "
                            + debugGetTypeString(s.getType()) + " and criteria is "
                            + s.getCriteria());
                }
            }
            Log.d(TAG, "------------------------------------");
        }

        /**
         * Returns null when no group matches, which tells addNotification to create one.
         */
        private NotificationGroup findGroup(ArrayList<NotificationGroup> groups,
                String groupCriteria, int groupCriteriaType) {
            NotificationGroup group = null;

            for (NotificationGroup g : groups) {
                if (g.getCriteriaType() == groupCriteriaType
                        && g.getCriteria().equals(groupCriteria)) {
                    group = g;
                    break;
                }
            }
            return group;
        }

        /**
         * Span that opens the comments screen for the given photo; the empty updateDrawState
         * leaves the text's look unchanged.
         */
        private ClickableSpan getClickableSpanComments(final Schema.ActivityItem item) {
            return new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    ActivityLauncher.startCommentsActivity(NotificationsListActivity.this, item, null);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    // Empty, because we don't want to alter the styling of the
                    // text in any way.
                }
            };
        }

        /**
         * Span that opens the given user's profile; color comes from a separate
         * ForegroundColorSpan.
         */
        private ClickableSpan getClickableSpanUser(final Schema.User user) {
            return new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    ActivityLauncher.startProfileActivity(NotificationsListActivity.this, user);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    // This is required because the superclass's implementation
                    // adds an underline to the text.
                    // We do not want the text styling to change at all -- we
                    // apply that explicitly by setting a ForegroundColorSpan.
                }
            };
        }

        /**
         * Span that opens the gallery for the given stream.
         */
        private ClickableSpan getClickableSpanStream(final Schema.Event event) {
            return new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    ActivityLauncher.startGalleryActivity(NotificationsListActivity.this, event);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    // This is required because the superclass's implementation
                    // adds an underline to the text.
                    // We do not want the text styling to change at all -- we
                    // apply that explicitly by setting a ForegroundColorSpan.
                }
            };
        }

        /**
         * Counts only the non-empty sections collected by setData, so this is 0 until its UI task
         * runs.
         */
        @Override
        public int getGroupCount() {
            return mCurrentGroups.size();
        }

        /**
         * groupPosition is translated through mCurrentGroups; each child row is one
         * NotificationGroup of that section.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroupList(mCurrentGroups.get(groupPosition)).size();
        }

        /**
         * The group object is the whole section list.
         */
        @Override
        public ArrayList<NotificationGroup> getGroup(int groupPosition) {
            return getGroupList(mCurrentGroups.get(groupPosition));
        }

        /**
         * Maps a section type to its list; any other value yields null, and callers such as
         * getChildrenCount would then throw on size().
         */
        private ArrayList<NotificationGroup> getGroupList(int groupIndex) {
            ArrayList<NotificationGroup> groupList = null;

            switch (groupIndex) {
                case NotificationGroup.GROUP_INVITATIONS:
                    groupList = mInvitations;
                    break;
                case NotificationGroup.GROUP_MYCONTENT:
                    groupList = mMyContent;
                    break;
                case NotificationGroup.GROUP_MYSTREAMS:
                    groupList = mMyStreams;
                    break;
                case NotificationGroup.GROUP_READNOTIFICATIONS:
                    groupList = mReadNotifications;
                    break;
            }

            return groupList;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            // A new header is inflated on every call; the recycled convertView is not reused.
            convertView = mInflater.inflate(R.layout.notification_group_title, null);

            TextView caption = (TextView) convertView.findViewById(R.id.caption);

            // The caption follows the section type at this position, not the position itself.
            switch (mCurrentGroups.get(groupPosition)) {
                case NotificationGroup.GROUP_INVITATIONS:
                    caption.setText(R.string.notifications_invitations);
                    break;
                case NotificationGroup.GROUP_MYCONTENT:
                    caption.setText(R.string.notifications_mycontent);
                    break;
                case NotificationGroup.GROUP_MYSTREAMS:
                    caption.setText(R.string.notifications_mystreams);
                    break;
                case NotificationGroup.GROUP_READNOTIFICATIONS:
                    caption.setText(R.string.notifications_readnotifications);
                    break;
                default:
                    caption.setText("");
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            // Each child is built by the builder for its section. Read groups dispatch on their
            // own recorded group type, so they render like unread rows of the same kind. An
            // unknown section yields null.
            switch (mCurrentGroups.get(groupPosition)) {
                case NotificationGroup.GROUP_INVITATIONS:
                    NotificationGroup group = mInvitations.get(childPosition);                    
                    convertView = getInvitationView(convertView, group);
                    break;
                case NotificationGroup.GROUP_MYCONTENT:
                    group = mMyContent.get(childPosition);
                    convertView = getMyContentView(convertView, group);
                    break;
                case NotificationGroup.GROUP_MYSTREAMS:
                    group = mMyStreams.get(childPosition);
                    convertView = getMyStreamsView(convertView, group);
                    break;
                case NotificationGroup.GROUP_READNOTIFICATIONS:
                    group = mReadNotifications.get(childPosition);
                    switch (group.getGroupType()) {
                        case NotificationGroup.GROUP_INVITATIONS:
                            convertView = getInvitationView(convertView, group);
                            break;
                        case NotificationGroup.GROUP_MYCONTENT:
                            convertView = getMyContentView(convertView, group);
                            break;
                        case NotificationGroup.GROUP_MYSTREAMS:
                            convertView = getMyStreamsView(convertView, group);
                            break;
                        }
                    break;
                default:
                    return null;
            }

            return convertView;
        }

        /**
         * Builds an invitation row: "<name> added you to <stream>", the time, the inviter's
         * picture and up to four stream previews. sortGroups keeps only invitations whose user
         * and event were both resolved.
         */
        private View getInvitationView(View convertView, NotificationGroup group) {

            User user = null;
            Event event = null;
            long creationDateTime = 0;

            convertView = mInflater.inflate(R.layout.notification_invitation, null);
            

            // Every set is visited, and each non-empty one overwrites user, event and time with
            // its first notification, so the last non-empty set supplies the values.
            for (NotificationSet s : group.getSets()) {
                Iterator<Notifications.Notification> i = s.getNotifications().iterator();
                if (i.hasNext()) {
                    Notifications.Notification n = i.next();

                    user = mUserIdMap.get(n.param1);
                    event = mEventIdMap.get(n.eventid);
                    creationDateTime = n.creationdatetime;
                }
            }

            // The inviter's name and the stream name each sit between their own marker pair so
            // that two different click spans can be set on them.
            SpannableStringBuilder ssb = new SpannableStringBuilder(TOKEN + FriendInfo.buildName(user.firstname, user.lastname).toString() + TOKEN + " added you to " + TOKEN2 + event.name + TOKEN2);
            // Each marked run gets a click span plus the link color.
            StrUtils.setSpanBetweenTokens(ssb, TOKEN, new CharacterStyle[] { getClickableSpanUser(user), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link)) });
            StrUtils.setSpanBetweenTokens(ssb, TOKEN2, new CharacterStyle[] { getClickableSpanStream(event), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link)) });
            
            TextView caption = ((TextView) convertView.findViewById(R.id.notification_invitation_caption));
            caption.setText(ssb, TextView.BufferType.SPANNABLE);

            // A ClickableSpan receives taps only while the view uses LinkMovementMethod, so it is
            // installed unless the view already has one. The same check recurs for each linked
            // caption below.
            MovementMethod m = caption.getMovementMethod();
            if ((m == null) || !(m instanceof LinkMovementMethod)) {
                caption.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Set the time
            String timeframe = DateTimeUtils.getUserFriendlyDateTime(NotificationsListActivity.this, creationDateTime);
            ((TextView) convertView.findViewById(R.id.notification_invitation_time))
                    .setText(timeframe);

            // Set the userPicture and make it clickable
            final User finalUser = user; // Needs to be final for use in the onClick function below.
            ImageView userPicture = ((ImageView) convertView
                    .findViewById(R.id.notification_invitation_userPicture));
            Core.getImageDecoder().decodeImage(userPicture, user.imageurl);
            userPicture.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startProfileActivity(NotificationsListActivity.this, finalUser);
                }
            });

            // Activity images.
            ItemThumbnail eventPreview[] = new ItemThumbnail[PREVIEW_COUNT];
            // Fills all four preview slots. Slots past the event's preview count get null and no
            // click listener.
            for (int i = 0; i < PREVIEW_COUNT; i++) {
                eventPreview[i] = (ItemThumbnail) convertView
                        .findViewById(mPreviewResIds[i]);

                MediaPreviewRsp.MediaPreview preview = null;
                // Example: an event with two previews fills slots 0 and 1 and passes null to slots
                // 2 and 3; a null previews list gives four nulls.
                if (event.previews != null && i < event.previews.size())
                    preview = event.previews.get(i);

                eventPreview[i].setItem(preview);
                if (preview == null)
                    continue;
                
                final MediaPreviewRsp.MediaPreview mediaPreview = preview;
                eventPreview[i].setOnClickListener(new View.OnClickListener() { 
                   
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.startPhotoViewerActivity(NotificationsListActivity.this, mediaPreview);
                    }
                });
           }
 
            return convertView;
        }

        /**
         * Builds the row for activity on one of the signed-in user's photos: a header with the
         * photo and like and comment buttons, a like caption, one strip per resolved comment, and
         * a summary line. The group's criteria is the media id, used both to look up the item and
         * to toggle the like.
         */
        private View getMyContentView(View convertView, final NotificationGroup group) {

            convertView = mInflater.inflate(R.layout.notification_group_mycontent_header, null);

            // Set the userPhoto
            ImageView userPhoto = (ImageView) convertView
                    .findViewById(R.id.notification_entry_userPicture);
            // Shows the signed-in user's small profile picture; my-content rows hold only the
            // user's own photos, so the owner's profile opened by the listener below is that same
            // user.
            Core.getImageDecoder().decodeImage(userPhoto,
                    SessionManager.getUserProfile().userlist[0].profile_pic_url_small);

            // setContent makes the header setup run only on the first set, although every set is
            // still walked for likes and comments.
            boolean setContent = false;
            Event event = null;
            int numberOfLikes = 0;
            int numberOfComments = 0;
            ActivityItem item = null;
            for (NotificationSet s : group.getSets()) {
                if (!setContent) {
                    // currItem is a final copy of the item for the click listeners below.
                    final ActivityItem currItem = item = mMediaIdMap.get(group.getCriteria());
                    event = mEventIdMap.get(item.eventid);

                    // Set the thumbnail
                    if (item != null) {
                        ItemThumbnail content = (ItemThumbnail) convertView
                                .findViewById(R.id.notification_mycontent_content);

                        content.setItem(item, sWideResolution);

                        content.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                ActivityLauncher.startPhotoViewerActivity(NotificationsListActivity.this, currItem);
                            }
                        });
                        
                        
                        // Set up the like button (set the right bitmap, and set the onclick)
                        final ImageView likeButton = (ImageView) convertView
                        .findViewById(R.id.notification_mycontent_like_button);
                        // A myranking of 1 shows the filled like icon; any other value shows the
                        // empty one.
                        likeButton.setImageResource(item.myranking == 1 ? R.drawable.notifications_like_on
                                : R.drawable.notifications_like_off);
                        likeButton.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // group.getCriteria() is the media id for my-content groups, the
                                // key setRanking looks up.
                                setRanking(likeButton, group.getCriteria());
                            }
                        });
                        
                        // Set up the comment button (set the onclick function)
                        View commentButton = convertView.findViewById(R.id.notification_mycontent_comment_button);
                        commentButton.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                ActivityLauncher.startCommentsActivity(NotificationsListActivity.this, currItem, null);
                            }
                        });
                        
                        // Enable the userPhoto to start the profile activity for the owner of the image
                        userPhoto.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                ActivityLauncher.startProfileActivity(NotificationsListActivity.this, currItem.user);
                            }
                        });

                    }
                    setContent = true;
                }

                switch (s.getType()) {
                    case NotificationListAdapter.NOTIFICATION_PHOTO_LIKED:
                        // numberOfLikes is the set size, which also counts likers whose user
                        // record did not resolve.
                        numberOfLikes = s.getSize();
                        if (numberOfLikes == 0)
                            break;

                        // i counts only named likers, so unresolved likers do not use up the three
                        // name slots.
                        int i = 0;
                        ArrayList<String> names = new ArrayList<String>();
                        for (Notifications.Notification n : s.getNotifications()) {
                            User user = mUserIdMap.get(n.param1);
                            // A liker who was not resolved is not named.
                            if (user == null)
                                continue;
                            names.add(FriendInfo.buildName(user.firstname, user.lastname).toString());
                            if (++i == MYCONTENT_PHOTO_LIKED_NAMES_THRESHOLD)
                                break;
                        }

                        StringBuilder likesString = new StringBuilder();
                        likesString.append(generateUserNameString(names));
                        likesString.append(" ");
                        // Example: 5 likes gives up to three names followed by "and 2 others", 4
                        // likes gives "and 1 other", and 3 or fewer gives only the names. others
                        // is computed from the set size, not from how many names were found.
                        if (numberOfLikes > MYCONTENT_PHOTO_LIKED_NAMES_THRESHOLD) {
                            int others = numberOfLikes
                                    - NotificationListAdapter.MYCONTENT_PHOTO_LIKED_NAMES_THRESHOLD;
                            likesString.append(getString(R.string.notifications_and));
                            likesString.append(" ");
                            likesString.append(others);
                            likesString.append(" ");
                            likesString.append((others > 1) ? getString(R.string.notifications_others)
                                    : getString(R.string.notifications_other));
                            likesString.append(" ");
                        }
                        likesString.append(getString(R.string.notifications_liked_photo));
                        TextView likes = ((TextView) convertView
                                .findViewById(R.id.notification_mycontent_likes));
                        likes.setVisibility(View.VISIBLE);
                        likes.setText(likesString.toString());
                        
                        // The time line is shown only for a positive timestamp and hidden
                        // otherwise.
                        long mostRecentActivity = s.getMostRecentActivity();
                        TextView time = ((TextView) convertView
                                .findViewById(R.id.notification_mycontent_time));
                        if (mostRecentActivity > 0) {
                            String timeString = DateTimeUtils.getUserFriendlyDateTime(NotificationsListActivity.this, mostRecentActivity);
                            time.setVisibility(View.VISIBLE);
                            time.setText(timeString);
                        } else {
                            time.setVisibility(View.GONE);                            
                        }
                        break;
                    case NotificationListAdapter.NOTIFICATION_PHOTO_COMMENTED:
                        numberOfComments = s.getSize();
                        // Adds one strip per comment that was resolved with its author. Unresolved
                        // comments are skipped, but they still count in numberOfComments because it
                        // is the set size.
                        for (Notifications.Notification n : s.getNotifications()) {
                            Comments.Comment comment = mCommentIdMap.get(n.param4);
                            if (comment == null || mUserIdMap.get(n.param1) == null)
                                continue;
                            
                            String commentText = comment.text;
                            final User user = mUserIdMap.get(n.param1);
                            
                            // Make the layout to hold the userPicture and the comment
                            LinearLayout entryStrip = new LinearLayout(NotificationsListActivity.this);
                            LayoutParams lp = new LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            int margin = (int) (4 * PixelDensity.PIXEL_DENSITY);
                            lp.setMargins(0, margin,margin, margin);
                            entryStrip.setLayoutParams(lp);
                            entryStrip.setOrientation(LinearLayout.HORIZONTAL);
                            
                            // Set the userPicture, and make it clickable to start the user's profile activity.
                            ImageView entryContent = new ImageView(NotificationsListActivity.this);
                            entryContent.setLayoutParams(new ViewGroup.LayoutParams((int)(30 * PixelDensity.PIXEL_DENSITY), (int)(30 * PixelDensity.PIXEL_DENSITY)));
                            entryContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Tapping the commenter's picture opens that commenter's profile.
                            entryContent.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    ActivityLauncher.startProfileActivity(NotificationsListActivity.this, user);
                                }
                            });
                            Core.getImageDecoder().decodeImage(entryContent, user.imageurl);
                            
                            
                            TextView entryComment = new TextView(NotificationsListActivity.this);
                            entryComment.setTextColor(Color.BLACK);
                            entryComment.setMaxLines(2);
                            lp = new LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            lp.setMargins((int)(8 * PixelDensity.PIXEL_DENSITY), 0, (int)(4 * PixelDensity.PIXEL_DENSITY), 0);
                            lp.gravity = Gravity.CENTER_VERTICAL;
                            entryComment.setLayoutParams(lp);
                            
                            // The author's name becomes a colored profile link. The comment text
                            // links to the photo's comments screen with no color span, so it keeps
                            // the black text color.
                            SpannableStringBuilder ssb = new SpannableStringBuilder(TOKEN +
                                    FriendInfo.buildName(user.firstname, user.lastname) + TOKEN + ": " + TOKEN2 + commentText + TOKEN2);
                            
                            StrUtils.setSpanBetweenTokens(ssb, TOKEN, new CharacterStyle[] { getClickableSpanUser(user), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link)) });
                            StrUtils.setSpanBetweenTokens(ssb, TOKEN2, new CharacterStyle[] { getClickableSpanComments(item) });
                            
                            entryComment.setText(ssb, TextView.BufferType.SPANNABLE);
                            
                            MovementMethod m = entryComment.getMovementMethod();
                            if ((m == null) || !(m instanceof LinkMovementMethod)) {
                                entryComment.setMovementMethod(LinkMovementMethod.getInstance());
                            }

                            // Add the userPicture and the comment to the entry.
                            entryStrip.addView(entryContent);
                            entryStrip.addView(entryComment);
                            ((LinearLayout) convertView.findViewById(R.id.notification_mycontent_layout)).addView(entryStrip);
                        }
                        break;
                }
            }

            // Summary layout: summary1, the stream name as a link, summary2, the like and comment
            // counts, then the group time in small text. Example: 2 likes and 1 comment gives "2
            // new_likes and 1 new_comment" after the stream name, using the string resources.
            SpannableStringBuilder summaryString = new SpannableStringBuilder();
            summaryString.append(getString(R.string.notifications_mycontent_summary1)).append(" ");
            // An unresolved event leaves an empty run between the markers.
            summaryString.append(TOKEN + (event != null ? event.name : "") + TOKEN);
            summaryString.append(" ").append(getString(R.string.notifications_mycontent_summary2)).append(" ");
            if (numberOfLikes > 0) {
                summaryString.append(String.valueOf(numberOfLikes));
                summaryString.append(" ");
                summaryString.append(
                        (numberOfLikes > 1) ? getString(R.string.notifications_new_likes)
                                : getString(R.string.notifications_new_like));
            } else {
                // With no likes, the like caption and its time are hidden.
                convertView.findViewById(R.id.notification_mycontent_likes).setVisibility(View.GONE);
                convertView.findViewById(R.id.notification_mycontent_time).setVisibility(View.GONE);
            }

            if (numberOfComments > 0) {
                // The "and" joins the counts only when both likes and comments are present.
                if (numberOfLikes > 0) {
                    summaryString.append(" ").append(getString(R.string.notifications_and))
                            .append(" ");
                }
                summaryString.append(String.valueOf(numberOfComments));
                summaryString.append(" ");
                summaryString.append((numberOfComments > 1) ? getString(R.string.notifications_new_comments)
                        : getString(R.string.notifications_new_comment));
            }
            
            String groupDateTime = DateTimeUtils.getUserFriendlyDateTime(NotificationsListActivity.this, group.getCreationDateTime());
            // Only the time is wrapped in TOKEN2, so only it gets the SmallLightText appearance.
            summaryString.append(" ").append(" ").append(TOKEN2).append(groupDateTime).append(TOKEN2);

            StrUtils.setSpanBetweenTokens(summaryString, TOKEN, new CharacterStyle[] { getClickableSpanStream(event), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link)) });
            StrUtils.setSpanBetweenTokens(summaryString, TOKEN2, new CharacterStyle[] { new TextAppearanceSpan(NotificationsListActivity.this, R.style.SmallLightText) });
            
            TextView contentSummary = ((TextView) convertView
                    .findViewById(R.id.notification_mycontent_summary));
            contentSummary.setText(summaryString, TextView.BufferType.SPANNABLE);
            MovementMethod m = contentSummary.getMovementMethod();
            if ((m == null) || !(m instanceof LinkMovementMethod)) {
                contentSummary.setMovementMethod(LinkMovementMethod.getInstance());
            }

            return convertView;
        }

        /**
         * Builds the row for one stream: a linked stream name, then one block per set appended to
         * the header's root LinearLayout in set order. Photos-added sets add a strip with names,
         * count and previews. Like sets add a plain text line. Comment sets add a header with the
         * photo and buttons plus one entry per comment.
         */
        private View getMyStreamsView(View convertView, NotificationGroup group) {

            convertView = mInflater.inflate(R.layout.notification_group_mystreams_header,
                    null);

            TextView streamName = ((TextView) convertView
                    .findViewById(R.id.notification_mystreams_streamName));
            // The stream name is set from the first set whose event resolves; after that the
            // lookup is skipped.
            boolean setStreamName = false;

            for (NotificationSet s : group.getSets()) {
                if (!setStreamName) {
                    // The criteria is the event id string from sortGroups; Long.valueOf throws on
                    // a non-numeric string.
                    long eventId = Long.valueOf(group.getCriteria());
                    Event event = mEventIdMap.get(eventId);
                    if (event != null) {
                    	SpannableStringBuilder ssb = new SpannableStringBuilder(TOKEN + event.name + TOKEN);
                        StrUtils.setSpanBetweenTokens(ssb, TOKEN, new CharacterStyle[] { getClickableSpanStream(event), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link))});
                        streamName.setText(ssb, TextView.BufferType.SPANNABLE);
                        MovementMethod m = streamName.getMovementMethod();
                        if ((m == null) || !(m instanceof LinkMovementMethod)) {
                            streamName.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        setStreamName = true;
                    }
                }

                switch (s.getType()) {
                    case NotificationListAdapter.NOTIFICATION_PHOTOS_ADDED:
                        
                        long updatetime = 0;
                        // This local map keeps one entry per user id, so a user who added several
                        // photos is named once.
                        HashMap<String, User> userIdMap = new HashMap<String, User>();

                        // Collect the distinct resolved users, and the highest updatetime
                        for (Notifications.Notification n : s.getNotifications()) {
                            User user = mUserIdMap.get(n.param1);
                            if (user != null && !userIdMap.containsKey(String.valueOf(user.userid)))
                                userIdMap.put(String.valueOf(user.userid), user);
                            
                            
                            // updatetime ends as the newest creationdatetime in the set; it stays
                            // 0 only when none is positive, and then the time text is left unset.
                            if (updatetime < n.creationdatetime)
                                updatetime = n.creationdatetime;
                        }
                        
                        int i = 0;
                        Set<String> displayNameSet = new HashSet<String>();
                        // Takes at most three users and wraps the i-th name in TOKENS[i]; the
                        // unmarked branch is reached only if the threshold exceeds TOKENS.length.
                        for (User u : userIdMap.values()) {
                            
                            if (i >= NotificationListAdapter.MYSTREAMS_PHOTOS_ADDED_NAMES_THRESHOLD)
                                break;

                            String name = FriendInfo.buildName(u.firstname, u.lastname)
                                    .toString();
                            if (i < TOKENS.length)
                                displayNameSet.add(TOKENS[i] + name + TOKENS[i]);
                            else
                                displayNameSet.add(name);
                            i++;
                        }

                        StringBuilder captionString = new StringBuilder();
                        captionString.append(generateUserNameString(displayNameSet));
                        captionString.append(" ");
                        captionString
                                .append(getString(R.string.notifications_added_photos1));
                        captionString.append(" ");
                        // The count is the set size. Example: 5 gives "5" followed by the plural
                        // added_photos2 string, and 1 uses the singular one.
                        captionString.append(s.getSize());
                        captionString.append(" ");
                        if (s.getSize() > 1) {
                            captionString.append(getString(R.string.notifications_added_photos2));
                        } else {
                            captionString.append(getString(R.string.notifications_added_photo2));
                        }

                        SpannableStringBuilder ssb = new SpannableStringBuilder(captionString.toString());

                        // userIdMap is iterated again without changes, so the same order comes
                        // back and TOKENS[i] receives the span for the same user whose name it
                        // wraps.
                        int totalTokensUsed = Math.min(TOKENS.length, displayNameSet.size());
                        i = 0;
                        for (User u : userIdMap.values()) {
                            if ( i < totalTokensUsed) {
                                StrUtils.setSpanBetweenTokens(ssb, TOKENS[i], new CharacterStyle[] { getClickableSpanUser(u), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link))  });
                            }
                            i++;
                                
                        }
                        
                        
                        LinearLayout addedPhotosView = (LinearLayout) mInflater.inflate(
                                R.layout.notification_addedphotos, null);

                        // Set the caption
                        TextView entryComment = ((TextView) addedPhotosView
                                .findViewById(R.id.notification_entry_caption));
                        entryComment.setText(ssb, TextView.BufferType.SPANNABLE);
                        MovementMethod m = entryComment.getMovementMethod();
                        if ((m == null) || !(m instanceof LinkMovementMethod)) {
                            entryComment.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                        // Add the preview images
                        ItemThumbnail eventPreview[] = new ItemThumbnail[PREVIEW_COUNT];
                        // Four fixed slots; slots beyond the photos found stay null and are passed
                        // to setItem as null.
                        ActivityItem previewItems[] = new ActivityItem[PREVIEW_COUNT];
                        int previewCount = 0;
                        // Collects up to PREVIEW_COUNT non-deleted photos in notification order.
                        // A param2 that did not resolve to a media item is skipped too.
                        for (Notifications.Notification n : s.getNotifications()) {
                            ActivityItem a = mMediaIdMap.get(n.param2);                            
                            if (a == null || a.isDeleted())
                                continue;

                            // The break at PREVIEW_COUNT keeps previewCount inside the array.
                            previewItems[previewCount++] = a;
                            if (previewCount == NotificationListAdapter.PREVIEW_COUNT)
                                break;
                        }

                        for (i = 0; i < NotificationListAdapter.PREVIEW_COUNT; i++) {
                            ActivityItem item = previewItems[i];

                            eventPreview[i] = (ItemThumbnail) addedPhotosView
                                    .findViewById(mPreviewResIds[i]);
 
                            eventPreview[i].setItem(item);
                            if (item == null)
                                continue;
                            
                            final ActivityItem previewItem = item;
                            eventPreview[i].setOnClickListener(new View.OnClickListener() { 
                               
                                @Override
                                public void onClick(View v) {
                                    ActivityLauncher.startPhotoViewerActivity(NotificationsListActivity.this, previewItem);
                                }
                            });
                       }
                        
                        // Get the user URL of the first photo, and set that userPicture
                        ImageView userPhoto = (ImageView) addedPhotosView
                                .findViewById(R.id.notification_entry_userPicture);
                        // The default picture is set first and is then replaced by the first
                        // preview owner's image when that owner is known.
                        userPhoto.setImageResource(R.drawable.default_profile);
                        if (previewItems[0] != null && previewItems[0].user != null) {
                            Core.getImageDecoder().removePendingDecode(userPhoto);
                            Core.getImageDecoder().decodeImage(userPhoto, previewItems[0].user.imageurl);
                        }

                        if (updatetime > 0) {
                            String timeframe = DateTimeUtils.getUserFriendlyDateTime(NotificationsListActivity.this, updatetime);
                            ((TextView) addedPhotosView.findViewById(R.id.notification_entry_time))
                                    .setText(timeframe);
                        }

                        // Add the strip
                        ((LinearLayout) convertView).addView(addedPhotosView);

                        break;
                    case NotificationListAdapter.NOTIFICATION_PHOTO_LIKED:
                        // Like sets name up to three resolved likers with no count for the rest;
                        // with no resolved liker the caption has no names before the liked-photo
                        // text.
                        captionString = new StringBuilder();
                        ArrayList<String> names = new ArrayList<String>();
                        
                        i = 0;
                        for (Notifications.Notification n : s.getNotifications()) {
                            User user = mUserIdMap.get(n.param1);
                            // A liker who was not resolved is not named.
                            if (user == null)
                                continue;
                            names.add(FriendInfo.buildName(user.firstname, user.lastname)
                                    .toString());
                            if (++i == MYSTREAMS_PHOTOS_LIKED_NAMES_THRESHOLD)
                                break;
                        }

                        captionString.append(generateUserNameString(names));
                        captionString.append(" ");
                        captionString.append(getString(R.string.notifications_liked_photo));
                        
                        // Make the text view holding the likes caption
                        entryComment = new TextView(NotificationsListActivity.this);
                        entryComment.setTextColor(Color.BLACK);
                        entryComment.setMaxLines(2);
                        LayoutParams lp = new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        lp.setMargins((int)(8 * PixelDensity.PIXEL_DENSITY), 0, (int)(4 * PixelDensity.PIXEL_DENSITY), 0);
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        entryComment.setLayoutParams(lp);
                        entryComment.setText(captionString.toString());

                        // Add the caption to the group view.
                        ((LinearLayout) convertView).addView(entryComment);
                                
                        break;
                    case NotificationListAdapter.NOTIFICATION_PHOTO_COMMENTED:
                        // One comments header is added per comment set and holds that set's
                        // entries.
                        LinearLayout commentsHeader = (LinearLayout) mInflater.inflate(
                                R.layout.notification_group_mystreams_comments_header, null);

                        ((LinearLayout) convertView).addView(commentsHeader);

                        boolean setContent = false;
                        // The header (summary, thumbnail, like and comment buttons) is filled
                        // once, from the first comment whose comment, author and media resolve.
                        // Every comment resolved with its author then adds one entry under the
                        // header.
                        for (final Notifications.Notification n : s.getNotifications()) {
                            Comments.Comment comment = mCommentIdMap.get(n.param4);
                            // Skipped comments are logged, and they still count in the header
                            // total, which is the set size.
                            if (comment == null || mUserIdMap.get(n.param1) == null) {
                                Log.d(TAG, "COMMENT or its author not found!! " + n.param4);
                                continue;
                            }
                            String commentText = comment.text;
                            final ActivityItem item = mMediaIdMap.get(n.param2);
 
                            // The header is filled from the first entry whose photo resolved. If
                            // none does, the header stays as inflated, but the entries are still
                            // added.
                            if (!setContent && item != null) {
                                TextView totalComments = ((TextView) commentsHeader
                                        .findViewById(R.id.notification_mystreams_summary));

                                int size = s.getSize();
                                
                                SpannableStringBuilder summary = new SpannableStringBuilder();
                                // The summary names the photo's owner as a link, followed by the
                                // number of comments in the set.
                                summary.append(TOKEN).append(FriendInfo.buildName(item.user.firstname, item.user.lastname)).append(TOKEN).append(getString(R.string.notifications_mystreams_comment_summary)).append(" ").
                                append(String.valueOf(size)).append(" ").
                                append((size > 1) ? getString(R.string.notifications_new_comments) : getString(R.string.notifications_new_comment));
                                
                                final User user = item.user;
                                StrUtils.setSpanBetweenTokens(summary, TOKEN, new CharacterStyle[] { getClickableSpanUser(user), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link)) });
                                
                                totalComments.setText(summary, TextView.BufferType.SPANNABLE);
                                m = totalComments.getMovementMethod();
                                if ((m == null) || !(m instanceof LinkMovementMethod)) {
                                    totalComments.setMovementMethod(LinkMovementMethod.getInstance());
                                }

                                // Set the thumbnail
                                ItemThumbnail content = (ItemThumbnail) commentsHeader
                                        .findViewById(R.id.notification_mystreams_content);

                                content.setItem(item, sWideResolution);                     
                                content.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        ActivityLauncher.startPhotoViewerActivity(NotificationsListActivity.this, item);
                                    }
                                });

                                // Set up the like button (set the right bitmap, and set the onclick)
                                final ImageView likeButton = (ImageView) commentsHeader
                                .findViewById(R.id.notification_mystreams_like_button);
                                likeButton.setImageResource(item.myranking == 1 ? R.drawable.notifications_like_on
                                        : R.drawable.notifications_like_off);
                                likeButton.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        // Uses this notification's media id, which resolved above,
                                        // as the key setRanking looks up.
                                        setRanking(likeButton, n.param2);
                                    }
                                });
                                
                                // Set up the comment button (set the onclick function)
                                View commentButton = commentsHeader.findViewById(R.id.notification_mystreams_comment_button);
                                commentButton.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        ActivityLauncher.startCommentsActivity(NotificationsListActivity.this, item, null);
                                    }
                                });
                                
                                setContent = true;
                            }

                            // One inflated entry per resolved comment, holding the author's
                            // picture, the linked comment and its time.
                            LinearLayout commentEntry = (LinearLayout) mInflater.inflate(
                                    R.layout.notification_group_mystreams_comments_entry, null);

                            ((LinearLayout) commentsHeader
                                    .findViewById(R.id.notification_mystreams_comment_layout))
                                    .addView(commentEntry);

                            final User user = mUserIdMap.get(n.param1);
                            userPhoto = (ImageView) commentEntry
                                    .findViewById(R.id.notification_mystreams_userPicture);
                            Core.getImageDecoder().decodeImage(userPhoto, user.imageurl);
                            userPhoto.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    ActivityLauncher.startProfileActivity(NotificationsListActivity.this, user);
                                }
                            });

                            TextView time = ((TextView) commentEntry
                                    .findViewById(R.id.notification_mystreams_time));
                            TextView commentView = ((TextView) commentEntry
                                    .findViewById(R.id.notification_mystreams_comment));
                            
                            // Same layout as the my-content strips: the author links to the
                            // profile and the text links to the photo's comments.
                            ssb = new SpannableStringBuilder(TOKEN +
                                    FriendInfo.buildName(user.firstname, user.lastname) + TOKEN + ": " + TOKEN2 + commentText + TOKEN2);
                            
                            StrUtils.setSpanBetweenTokens(ssb, TOKEN, new CharacterStyle[] { getClickableSpanUser(user), new ForegroundColorSpan(getResources().getColor(R.color.text_notifications_link))  });
                            StrUtils.setSpanBetweenTokens(ssb, TOKEN2, new CharacterStyle[] { getClickableSpanComments(item) });
                            
                            commentView.setText(ssb, TextView.BufferType.SPANNABLE);
                            
                            m = commentView.getMovementMethod();
                            if ((m == null) || !(m instanceof LinkMovementMethod)) {
                                commentView.setMovementMethod(LinkMovementMethod.getInstance());
                            }

                            // Uses the comment's own creation time, not the notification's.
                            String friendlyDateTime = DateTimeUtils.getUserFriendlyDateTime(NotificationsListActivity.this, comment.creationdatetime);
                            time.setText(friendlyDateTime);
                        }
                        break;
                }
            }
            
            return convertView;
        }

        /**
         * Toggles the like optimistically. A ranking of 0 becomes 1, and any other value becomes
         * 0. The icon changes at once and the server call runs on a worker thread. On failure the
         * icon reverts to item.myranking; item.myranking is updated only after success.
         */
        private void setRanking(final ImageView likedButton, final String mediaId) {

            // The id must map to a resolved item; both callers pass a media id whose item was
            // found when the row was built.
            final ActivityItem item = mMediaIdMap.get(mediaId);

            final int finalRanking = item.myranking == 0 ? 1 : 0;

            // These are the button_notifications_like drawables, while the row builders first draw
            // the notifications_like ones.
            likedButton.setImageResource(finalRanking == 1 ? R.drawable.button_notifications_like_on
                    : R.drawable.button_notifications_like_off);

            Core.postWorkTask(new Runnable() {
                @Override
                public void run() {
                    AuthUser user = SessionManager.getAuthUser();
                    // item and finalRanking are captured, so the UI task below compares against
                    // the ranking from before the toggle.
                    final boolean success = LiveShareServerAdapter.setMediaRanking(
                            NotificationsListActivity.this, user,
                            item.eventid, item.mediaid, finalRanking);
                    Core.postUiTask(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the icon is redrawn from the unchanged item.myranking; on
                            // success the stored ranking is updated so the next tap toggles from
                            // the new value.
                            if (!success)
                                likedButton.setImageResource(item.myranking == 1 ? R.drawable.button_notifications_like_on
                                        : R.drawable.button_notifications_like_off);
                            else
                                item.myranking = finalRanking;
                        }
                    });
                }
            });
        }

        /**
         * Joins names with ", " and replaces the last separator with the localized "and". Example:
         * ["A","B","C"] joins to "A, B, C", the last ", " is at index 4, and StrUtils.replace is
         * called there. A single name has no separator (index -1), and an empty collection returns
         * "" unchanged.
         */
        private String generateUserNameString(Collection<String> names) {
            String namesString = StringUtils.join(names, ", ");

            // Replace the last comma by an "and"
            int replaceCharIndex = namesString.lastIndexOf(", ");
            if (replaceCharIndex > 0)
                namesString = StrUtils.replace(namesString, replaceCharIndex, " "
                        + getString(R.string.notifications_and) + " ");
            return namesString;
        }

        /**
         * Returns the NotificationGroup at this position within the section list.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).get(childPosition);
        }

        /**
         * Ids are plain positions, which is why hasStableIds reports false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Posted as work from onCreate. On a null reply, a nonzero return code or a null notification
     * array, it hides progress and shows the empty message. Otherwise it copies the array into a
     * new list and passes it to setData from a UI task.
     */
    private Runnable mGetNotifications = new Runnable() {
        @Override
        public void run() {
            final Notifications result = LiveShareServerAdapter
                    .getNotifications(NotificationsListActivity.this);

            // Request failed or returned no notifications
            if (result == null || result.returncode != 0L || result.notification == null) {
                hideProgress();
                Core.postUiTask(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.NoNotificationsMessage).setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

            Core.postUiTask(new Runnable() {
                @Override
                public void run() {
                    // setData receives its own list rather than a view over result.notification.
                    ArrayList<Notifications.Notification> notifications = new ArrayList<Notifications.Notification>();
                    notifications.clear();
                    notifications.addAll(Arrays.asList(result.notification));
                    mAdapter.setData(notifications);
                }
            });
        }
    };

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // The adapter is created and attached before the layout is set, and before any data
        // exists; its group count is 0 until setData runs.
        mAdapter = new NotificationListAdapter();
        setListAdapter(mAdapter);

        // Needed by every row builder in the adapter.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.notificationlist);

        // Returning true consumes group clicks, so sections cannot be expanded or collapsed by
        // tapping; setData expands them all.
        getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                
                return true;
            }
        });
        
        findViewById(R.id.DoneButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The read request is posted as work, and the activity finishes at once without
                // waiting for it.
                Core.postWorkTask(new Runnable() {
                    
                    @Override
                    public void run() {
                        LiveShareServerAdapter.setAllNotificationsRead(NotificationsListActivity.this);
                    }
                });
                finish();

            }
        });

        // Progress is hidden either by setData's UI task or by mGetNotifications when the request
        // fails.
        showProgress();
        
        Core.postWorkTask(mGetNotifications);
    }
}
