package com.velrerio.activity;

import com.velrerio.network.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/*
 * A NotificationGroup is a collection of NotificationSets.
 * The members of a NotificationGroup are very closely related.
 * For instance, they may share a common event id or media id.
 * The NotificationGroup represents all the whats-been-happening between users for this event or this photo.
 */
public class NotificationGroup implements Comparable<NotificationGroup>, Serializable {
  private static final long serialVersionUID = 2917704788693792937L;
  // A NotificationGroup represents all the things that a user can see related to a particular thing.
  // For instance: if it's related to an Event, it represents all Like (re)Actions, Comment (re)Actions, etc.
  private ArrayList<NotificationSet> mNotificationSets = new ArrayList<NotificationSet>();
  private long mCreationDateTime = 0;
  public static final int CRITERIATYPE_EVENTID = 0;
  public static final int CRITERIATYPE_MEDIAID = 1;
  private int mGroupCriteriaType;
  private String mGroupCriteria;

  public static final int GROUP_INVITATIONS = 1;
  public static final int GROUP_MYCONTENT = 2;
  public static final int GROUP_MYSTREAMS = 3;
  public static final int GROUP_READNOTIFICATIONS = 4;

  private int mGroupType;

  @SuppressWarnings("unused")
  private static final String TAG = "NotificationGroup";

  public NotificationGroup(int groupType, String groupCriteria, int groupCriteriaType) {
    // Group criteria is a string such as an event id or a media id.
    // Group criteria type indicates what kind of ID it is.
    mGroupCriteriaType = groupCriteriaType;
    mGroupCriteria = groupCriteria;
    mGroupType = groupType;
  }

  public void addNotification(Schema.Notifications.Notification notification) {
    addNotification(notification, null);
  }

  /**
   * Updates the group's latest time, then files the notification into the first set with the same
   * type whose criteria equals this one. A null criteria matches any set of that type.
   */
  public void addNotification(Schema.Notifications.Notification notification, String criteria) {
    // Update the most recent activity timestamp
    if (mCreationDateTime < notification.creationdatetime) {
      mCreationDateTime = notification.creationdatetime;
    }

    // Add this new notification to the Notification Set with the same type and criteria
    boolean foundSet = false;
    for (NotificationSet setInfo : mNotificationSets) {
      // Sets built here are never empty, so getType() gives their real type rather than -1. A set
      // made with null criteria never matches a later non-null criteria.
      if (setInfo.getType() == notification.type && (criteria == null || criteria.equals(setInfo.getCriteria()))) {
        setInfo.add(notification);
        foundSet = true;
        break;
      }
    }

    // If the set wasn't found, create a new set and index
    if (foundSet == false) {
      // New sets go to the end, so the list keeps first-seen order.
      NotificationSet set = new NotificationSet(notification.type, criteria);
      set.add(notification);
      mNotificationSets.add(set);
    }
  }

  public final int getCriteriaType() {
    return mGroupCriteriaType;
  }

  public final String getCriteria() {
    return mGroupCriteria;
  }

  public int getSize() {
    return mNotificationSets.size();
  }

  /**
   * Returns the live list, so changes made through it alter this group.
   */
  public Collection<NotificationSet> getSets() {
    return mNotificationSets;
  }

  public int getGroupType() {
    return mGroupType;
  }

  public long getCreationDateTime() {
    return mCreationDateTime;
  }

  /**
   * Newest first. Long.compare avoids the overflow that subtracting the times could cause.
   */
  @Override
  public int compareTo(NotificationGroup ng) {
    // Most recent first
    return Long.compare(ng.mCreationDateTime, mCreationDateTime);
  }

}
