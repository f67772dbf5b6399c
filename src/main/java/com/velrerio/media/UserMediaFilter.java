/*
 * Passes only media items whose activity user matches that of the item given at construction; if
 * that item has no user, every item passes.
 */
package com.velrerio.media;

import com.velrerio.network.Schema;

public class UserMediaFilter extends MediaFilter {
    long mUserid;

    public UserMediaFilter(MediaItem first) {
        mUserid = getUserIdForItem(first);
    }

    @Override
    public boolean pass(MediaItem item) {
        // An item lacking an activity item or user yields -1, so it fails once a real user id is
        // set.
        return mUserid == -1 || mUserid == getUserIdForItem(item);
    }

    private long getUserIdForItem(MediaItem item) {
        Schema.ActivityItem activityItem = (Schema.ActivityItem) item.mProperties.get(Schema.ActivityItem.class);
        if (activityItem != null) {
            Schema.User user = activityItem.user;
            if (user != null) {
                return user.userid;
            }
        }
        return -1;
    }
}
