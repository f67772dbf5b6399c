/*
 * Groups notifications that share one type and one criteria string, and keeps the newest creation
 * time among them. NotificationGroup.addNotification finds a set by comparing getType and
 * getCriteria, and calls add for each matching notification.
 */
package com.velrerio.activity;

import com.velrerio.network.Schema;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NotificationSet implements Serializable {
  private static final long serialVersionUID = 7146414105271578168L;
  /**
   * A HashSet holds notifications that are equal by their equals and hashCode only once, so
   * getSize counts distinct entries.
   */
  private Set<Schema.Notifications.Notification> mNotifications = new HashSet<Schema.Notifications.Notification>();
  private long mMostRecentActivity = 0;
  private int mType = 0;
  private String mCriteria = null;

  public NotificationSet() {
  }

  public NotificationSet(int type, String criteria) {
    mType = type;
    mCriteria = criteria;
  }

  public final int getType() {
    // An empty set reports -1 instead of the type it was built with, so no real type is reported
    // until the first add.
    return (mNotifications.isEmpty() ? -1 : mType);
  }

  public final String getCriteria() {
    return mCriteria;
  }

  public final int getSize() {
    return mNotifications.size();
  }

  public final long getMostRecentActivity() {
    return mMostRecentActivity;
  }

  public final Collection<Schema.Notifications.Notification> getNotifications() {
    return mNotifications;
  }

  public void add(Schema.Notifications.Notification notification) {
    mNotifications.add(notification);
    // Update the most recent activity timestamp
    if (mMostRecentActivity < notification.creationdatetime) {
      mMostRecentActivity = notification.creationdatetime;
    }

  }

}
