// Stand-in for the Facebook SDK sample's SessionEvents: passes login results to auth listeners.
package com.facebook.android;

import android.util.Log;

import java.util.LinkedList;

public class SessionEvents {
    private static final String TAG = "SessionEvents";

    private static LinkedList<AuthListener> sAuthListeners = new LinkedList<AuthListener>();

    public static void addAuthListener(AuthListener listener) {
        sAuthListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        sAuthListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : sAuthListeners) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : sAuthListeners) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        // Only logs, unlike the SDK sample, which also notifies its registered logout listeners.
        Log.d(TAG, "onLogoutBegin");
    }

    public static void onLogoutFinish() {
        Log.d(TAG, "onLogoutFinish");
    }

    public static interface AuthListener {
        public void onAuthSucceed();

        public void onAuthFail(String error);
    }
}
