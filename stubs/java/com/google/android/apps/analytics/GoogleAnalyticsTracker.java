// Stand-in for Google Analytics for Android (v1)'s GoogleAnalyticsTracker: sessions and page views
// are logged, not sent.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public void startNewSession(String accountId, Context context) {
        Log.d(TAG, "startNewSession: " + accountId);
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        // The period is only logged. The library itself dispatches stored hits on that interval,
        // in seconds.
        Log.d(TAG, "startNewSession: " + accountId + " every " + dispatchPeriod + "s");
    }

    public void trackPageView(String pageUrl) {
        Log.d(TAG, "trackPageView: " + pageUrl);
    }

    public boolean dispatch() {
        Log.d(TAG, "dispatch");
        return true;
    }

    public void stopSession() {
        Log.d(TAG, "stopSession");
    }
}
