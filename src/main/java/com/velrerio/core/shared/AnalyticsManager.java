/*
 * Sends app analytics to Flurry and Google Analytics through static calls, choosing the release or
 * debug key or profile ID from the current Core's build type. Flurry sessions are opened and
 * closed with startSession and endSession, while init and shutdown bracket Google Analytics use by
 * raising and lowering a shared activity count in GASessionManager. Page views go to both
 * services; events and errors go only to Flurry, and virtual page views go only to Google
 * Analytics.
 */
package com.velrerio.core.shared;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Map;

public class AnalyticsManager {
    public static final String EVENT_SEARCHBUTTON = "SearchButton";
    public static final String EVENT_OPTIONSBUTTON = "OptionsButton";
    public static final String EVENT_LOGGEDINSESSION = "LoggedInSession";
    // Flurry constants.
    public static final String FLURRY_API_KEY_RELEASE = "YOUR_FLURRY_API_KEY_RELEASE";
    public static final String FLURRY_API_KEY_DEBUG = "YOUR_FLURRY_API_KEY_DEBUG";

    // Google Analytics IDs for release and debug builds.
    public static final String GA_PROFILE_ID_RELEASE = "YOUR_GA_PROFILE_ID_RELEASE";
    public static final String GA_PROFILE_ID_DEBUG = "YOUR_GA_PROFILE_ID_DEBUG";

    /**
     * Start a session.
     */
    public static void startSession(Context context) {
        // The key is picked on every call, so a release build sends to the release key and any
        // other build sends to the debug key.
        FlurryAgent
                .onStartSession(context, Core.currentCore(context).isReleaseBuild() ? FLURRY_API_KEY_RELEASE : FLURRY_API_KEY_DEBUG);
        FlurryAgent.onPageView();
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        FlurryAgent.onEvent(eventName, params);
    }

    public static void logEvent(String eventName) {
        FlurryAgent.onEvent(eventName);
    }

    public static void logPageView(String pageName) {
        FlurryAgent.onPageView();
        // For example, "Search" is sent as "/Search" both as a Flurry event and as the Google
        // Analytics page path.
        pageName = "/" + pageName;
        FlurryAgent.onEvent(pageName);
        GoogleAnalyticsTracker.getInstance().trackPageView(pageName);
    }

    public static void logVirtualPageView(String pageName) {
        // Kept apart from real pages by the "/Virtual/" prefix, for example "/Virtual/Login".
        GoogleAnalyticsTracker.getInstance().trackPageView("/Virtual/" + pageName);
    }

    public static void logError(String errorId, String message, String exceptionString) {
        FlurryAgent.onError(errorId, message, exceptionString);
    }

    public static void init(Activity activity) {
        String gaId = Core.currentCore(activity).isReleaseBuild() ? GA_PROFILE_ID_RELEASE : GA_PROFILE_ID_DEBUG;
        // Each call raises the shared count once, so each init needs a matching shutdown.
        GASessionManager.INSTANCE.incrementActivityCount(gaId, Integer.valueOf(10), activity
                .getApplication());
    }

    public static void shutdown() {
        // Queued tracker hits are dispatched before the count is lowered.
        GoogleAnalyticsTracker.getInstance().dispatch();
        GASessionManager.INSTANCE.decrementActivityCount();
    }
}
