// Stand-in for the Facebook Android SDK's Facebook class: one session per process. authorize
// completes at once with this install's stand-in account token; requests answer locally.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class Facebook {
    private static final String TAG = "Facebook";
    private static final String ACCOUNT_PREFS = "facebook-account";
    private static final String ACCOUNT_TOKEN = "account_token";

    private static Facebook sSession;

    private String mAccessToken;
    private int mPostCount;

    public static synchronized Facebook getSession() {
        if (sSession == null) {
            sSession = new Facebook();
        }
        return sSession;
    }

    /**
     * Signs in this install's account: its token is made once and kept in SharedPreferences.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(ACCOUNT_TOKEN, null);
        if (token == null) {
            token = "fb-" + UUID.randomUUID().toString();
            prefs.edit().putString(ACCOUNT_TOKEN, token).commit();
        }
        Log.d(TAG, "authorize: " + permissions.length + " permission(s)");
        mAccessToken = token;
        Bundle values = new Bundle();
        values.putString("access_token", token);
        // Reports success before returning and shows nothing, unlike the SDK, which shows a login
        // dialog or starts single sign-on and reports later.
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback: " + requestCode + " " + resultCode);
    }

    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setToken(String token) {
        mAccessToken = token;
    }

    /**
     * Graph request. The stand-in account has no friends, so every list comes back empty.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        Log.d(TAG, "request: " + httpMethod + " " + graphPath);
        // Nothing is sent, unlike the SDK, which fetches graphPath from the Graph API.
        return "{\"data\":[]}";
    }

    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        Log.d(TAG, "dialog: " + action + " " + params);
        // No dialog appears. The listener gets a made-up post_id at once.
        Bundle values = new Bundle();
        values.putString("post_id", action + "_" + (++mPostCount));
        listener.onComplete(values);
    }

    public void logout(Context context, BaseRequestListener listener) {
        mAccessToken = null;
        listener.onComplete("true");
    }

    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();

        public void onDismiss();
    }
}
