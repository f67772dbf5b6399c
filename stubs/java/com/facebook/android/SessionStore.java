// Stand-in for the Facebook SDK sample's SessionStore: keeps the session's token in
// SharedPreferences.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    private static final String TOKEN = "access_token";
    private static final String KEY = "facebook-session";

    public static boolean save(Facebook session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Only the token is kept; the SDK sample also saves the session's expiry time.
        editor.putString(TOKEN, session.getAccessToken());
        return editor.commit();
    }

    public static boolean restore(Facebook session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        session.setToken(savedSession.getString(TOKEN, null));
        return session.isSessionValid();
    }
}
