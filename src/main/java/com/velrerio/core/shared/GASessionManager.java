/*
 * Counts active activities in one enum instance so that a single Google Analytics session starts
 * when the count rises from zero and stops when it falls back to zero. Every increment needs a
 * matching decrement. The counter has no locking, so all calls must come from one thread.
 */
package com.velrerio.core.shared;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

enum GASessionManager {
    /**
     * The single enum constant gives one shared counter for the whole process.
     */
    INSTANCE;

    private int activityCount = 0;

    /**
     * Notifies the manager that a new activity has become active. If {@link #activityCount}
     * was zero, and therefore this is the first activity in the 'chain', starts
     * the Google Analytics session.
     *
     * @param accountId         the ID of the account which will be logged
     * @param dispatchInterval  can be <code>null</code>
     * @param app               the application
     */
    public void incrementActivityCount(String accountId, Integer dispatchInterval, Application app) {
        if (activityCount == 0) {
            // dispatch interval is in seconds, not milliseconds
            if (dispatchInterval == null) {
                // Without an interval, the tracker's own default dispatch setting applies.
                GoogleAnalyticsTracker.getInstance().startNewSession(accountId, app);
            } else {
                GoogleAnalyticsTracker.getInstance().startNewSession(accountId, dispatchInterval, app);
            }
        }
        activityCount++;
    }

    /**
     * Notifies the manager that a new activity has become active. If {@link #activityCount}
     * was zero, and therefore this is the first activity in the 'chain', starts
     * the Google Analytics session.
     *
     * @param accountId  the ID of the account which will be logged
     * @param app        the application
     */
    public void incrementActivityCount(String accountId, Application app) {
        // defer to more specific function
        incrementActivityCount(accountId, null, app);
    }

    /**
     * Notifies the manager that an activity has become inactive. If {@link #activityCount}
     * goes to zero, stops the Google Analytics session.
     */
    public void decrementActivityCount() {
        // Clamped at zero: from count 0 an extra decrement gives max(-1, 0) = 0, so the count
        // never goes negative, but stopSession is called again.
        activityCount = Math.max(activityCount - 1, 0);
        if (activityCount == 0) {
            GoogleAnalyticsTracker.getInstance().stopSession();
        }
    }
}
