// Stand-in for the Flurry analytics SDK's FlurryAgent: sessions, page views, events and errors
// are logged, not sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void onPageView() {
        Log.d(TAG, "onPageView");
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "onEvent: " + eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "onEvent: " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "onError: " + errorId + " " + message + " " + errorClass);
    }
}
