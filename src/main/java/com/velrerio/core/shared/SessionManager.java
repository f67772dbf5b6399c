/*
 * Keeps one process-wide login session in a static Session object and makes it the single source
 * of truth for validity, session type, token, authenticated user and profile. Login flows
 * authenticate with the LiveShare server and then fetch the user profile. Only when both succeed
 * is the session persisted to private SharedPreferences as Base64 text and listeners are told.
 * Logout, expiry and failure clear it, and restore() refills it at startup. Every listener
 * callback runs on a copy of the listener list.
 */
package com.velrerio.core.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.velrerio.app.liveshare.R;
import com.velrerio.data.ReflectiveDiskCache;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.util.LinkedList;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so every caller in the process shares the same session and listener
 * list.
 */
public class SessionManager {

    private static final String TAG              = "SessionManager";

    private static final String KEY              = "liveshare-session";
    private static final String SESSION          = "session_object";

    // Session type constants.
    public static final int     SESSIONTYPE_FACEBOOK       = 0;
    public static final int     SESSIONTYPE_LIVESHARE      = 1;
    public static final int     SESSIONTYPE_INVITATION     = 2;
    public static final int     SESSIONTYPE_NONE           = -1;

    public static final String  CREDTYPE_FACEBOOK  = "facebook";
    public static final String  CREDTYPE_TWITTER   = "twitter";
    public static final String  CREDTYPE_EMAIL     = "email";
    public static final String  CREDTYPE_PHONE     = "phone";
    public static final String CRED_CONFIRMED = "confirmed";
    public static final String CRED_UNCONFIRMED = "unconfirmed";

    public final static int USERINFOCHANGED_DATA_ADDED   = 0;
    public final static int USERINFOCHANGED_DATA_REMOVED = 1;
    public final static int USERINFOCHANGED_PICTURE      = 2;

    /**
     * Final, so restore() and the setters mutate this one instance field by field instead of
     * replacing it.
     */
    private static final Session mSession = new Session(SESSIONTYPE_NONE, "");
    /**
     * Listeners are notified in the order they were added; adding the same listener twice makes it
     * fire twice.
     */
    private static LinkedList<SessionListener> mListeners = new LinkedList<SessionListener>();

    // -------------------------------------------------------------------------

    public static final boolean isSessionValid()
    {
      return isSessionValid(false);
    }

    public static final boolean isSessionValid(boolean invitationOK)
    {
      // An invitation session counts as valid only when the caller passes true; both checks also
      // require an authenticated user.
      return invitationOK ? mSession.isValidIncludingInvitation() : mSession.isValid(); 
    }

    public final static String getToken()
    {
      // For an invitation session this holds the invites string passed to setInvitationSession
      // rather than a login token.
      return mSession.getISToken();
    }
    
    public final static int getSessionType()
    {
      return mSession.getSessionType();
    }

    public static Schema.AuthUser getAuthUser()
    {
      return mSession.getAuthUser();
    }

    public static Schema.UserList getUserProfile()
    {
      return mSession.getUserProfile();
    }
    
    // -------------------------------------------------------------------------
    // SessionListeners
    // -------------------------------------------------------------------------

    public interface SessionListener {
        void onAuthSucceeded();
        void onAuthFailed(String error);
        void onBeforeLogout();
        void onLogout();
        void onUserInfoChanged(int whatChanged);
    }

    public static void addListener(SessionListener listener) {
        mListeners.add(listener);
    }

    public static void removeListener(SessionListener listener) {
        mListeners.remove(listener);
    }

    // -------------------------------------------------------------------------
    // Login operations.
    // -------------------------------------------------------------------------
    public static void onLoginSucceeded(Context context) {
      // The && short-circuits, so the profile is fetched only after authentication succeeds. If
      // either step fails, onLoginFailed clears the whole session.
      if (authenticateWithLiveShare(context) && getUserProfile(context)) {
        save(context);
        Core.setVirginityOfUserLost();

        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException on mListeners.
        LinkedList<SessionListener> listeners = new LinkedList<SessionListener>(mListeners);
        for (SessionListener listener : listeners) {
          listener.onAuthSucceeded();
        }
      }
      else
      {
        onLoginFailed("Cannot login to LiveShare at this time. Please try again later.");
      }
    }

    public static boolean getUserProfile(Context context) {
      // Try to build the user profile.
      Schema.UserList usersMe = LiveShareServerAdapter.getUserProfile(context);
      // A response whose userlist is null counts as a failure, and the previously stored profile
      // is left untouched.
      if ((usersMe == null) || (usersMe.userlist == null)) {
        Log.e(TAG, "getUserProfile() failed.");
        return false;
      }

      mSession.setUsersMe(usersMe);
      return true;
    }

    public static void onUserInfoChanged(Context context, int whatChanged) {
      // Listeners are notified even when the profile refresh fails. In that case they see the old
      // cached profile, and nothing is saved.
      if (getUserProfile(context)) {
        save(context);
      }

      LinkedList<SessionListener> listeners = new LinkedList<SessionListener>(mListeners);
      for (SessionListener listener : listeners) {
        listener.onUserInfoChanged(whatChanged);
      }
    }

    // -------------------------------------------------------------------------

    private static boolean authenticateWithLiveShare(Context context) {
        Schema.AuthUser authUser = LiveShareServerAdapter.authenticateUser(context);
        // Only a returncode of 0 counts as success; any other code, or no response, leaves the
        // current auth user in place.
        if (authUser == null || authUser.returncode != 0) {
            Log.e(TAG, "authenticateUser() failed.");
            return false;
        }

        mSession.setAuthUser(context, authUser);
        return true;
    }

    // -------------------------------------------------------------------------

    public static void onLoginFailed(String error) {
        // Clears type, token, user and profile but not the static last-session type or the stored
        // preferences.
        mSession.clear();
        Log.d(TAG, "onLoginFailed: " + error);
        LinkedList<SessionListener> listeners = new LinkedList<SessionListener>(mListeners);
        for (SessionListener listener : listeners) {
            listener.onAuthFailed(error);
        }
    }

    // -------------------------------------------------------------------------

    private static void onBeforeLogout() {
        LinkedList<SessionListener> listeners = new LinkedList<SessionListener>(mListeners);
        for (SessionListener listener : listeners) {
            listener.onBeforeLogout();
        }
    }

    public static void onLogout(Context context) {
        mSession.clear();

        // Clears every key in the session preference file, so a later restore() finds nothing.
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        LinkedList<SessionListener> listeners = new LinkedList<SessionListener>(mListeners);
        for (SessionListener listener : listeners) {
            listener.onLogout();
        }
    }

    // -------------------------------------------------------------------------

    public static boolean onSessionExpired(final Context context) {
        // Try to re-authenticate silently before logging out.
        if (authenticateWithLiveShare(context) && getUserProfile(context)) {
            // A silent re-authentication succeeded, so the caller can retry; no toast or logout
            // happens.
            return true;
        }

      // Toast must be shown on a thread with a Looper, so it is posted to the main thread handler
      // because this method may run on a worker thread.
      Core.getMainThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, R.string.sessionmanager_sessionexpired, Toast.LENGTH_LONG).show();
        }});
        logout(context);
        return false;
    }

    // -------------------------------------------------------------------------
    // Session actions
    // -------------------------------------------------------------------------

    public static boolean setInvitationSession(Context context, String invites) {
      // The last session type is not changed here, so a merge in setAuthUser depends on an earlier
      // saveSession having recorded an invitation. If authentication fails, the type and token
      // stay as set.
      mSession.mType = SESSIONTYPE_INVITATION;
      mSession.mISToken = invites;
      return authenticateWithLiveShare(context);
    }

    public static boolean saveSession(Context context, int sessionType, String token) {
        // Only NONE, FACEBOOK and LIVESHARE are handled. SESSIONTYPE_INVITATION falls out of the
        // switch and returns false without changing anything.
        switch (sessionType) {
        case SESSIONTYPE_NONE:
            return false;
        case SESSIONTYPE_FACEBOOK:
            // For Facebook the SDK session must be stored first; if that fails the LiveShare
            // session is left unchanged.
            if (!SessionStore.save(Facebook.getSession(), context)) {
                return false;
            }
            // Falls through to store the session token.
        case SESSIONTYPE_LIVESHARE:
            // Remembers the outgoing type. For example, moving from an invitation (2) to LiveShare
            // (1) records 2, so the next setAuthUser merges the invitation user into the new one.
            mSession.setLastSessionType(mSession.mType);
            mSession.mType = sessionType;
            mSession.mISToken = token;
            return save(context);
        }

        return false;
    }

    // -------------------------------------------------------------------------
    // Session implementation
    // -------------------------------------------------------------------------

    protected static class Session {
        public int    mType;   // A one off type, e.g., invitation... it does not replace lastSessionType
        /**
         * Static, so it lives on the class rather than in the single instance and is not copied
         * back by restore().
         */
        public static int    mLastSessionType = SESSIONTYPE_NONE;   // The last active session type
        public String mISToken;
        public Schema.AuthUser mAuthUser;
        public Schema.UserList mUserProfile;

        public Session() {
          mType = SESSIONTYPE_NONE;
          mISToken = "";
        }

        public Session(int type, String ISToken) {
          mType = type;
          mISToken = ISToken;
        }

        private boolean isValidIncludingInvitation() {
          // Accepts FACEBOOK, LIVESHARE and INVITATION types; an auth user is still required.
          return mType != SESSIONTYPE_NONE && mAuthUser != null;
        }

        private boolean isValid() {
          // Excludes invitation sessions, so a session made only from invites is not treated as a
          // full login.
          return mType != SESSIONTYPE_NONE && mType != SESSIONTYPE_INVITATION && mAuthUser != null;
        }

        private final void clear() {
          mType = SESSIONTYPE_NONE;
          mISToken = "";
            mAuthUser = null;
            mUserProfile = null;
        }

        private final String getISToken() {
          return mISToken;
        }

        public final void setLastSessionType(int sessionType) {
          mLastSessionType = sessionType;
        }
        
        public final int getLastSessionType() {
          return mLastSessionType;
        }
        
        private final int getSessionType() {
          return mType;
        }

        private Schema.AuthUser getAuthUser() {
          return mAuthUser;
        }
    
        private void setAuthUser(Context context, Schema.AuthUser authUser) {
          // Merge the invitation user into the newly authenticated user.
          if (getLastSessionType() == SESSIONTYPE_INVITATION && getAuthUser() != null && getAuthUser().userid != 0 && getAuthUser().userid != authUser.userid) {
                boolean success = LiveShareServerAdapter.mergeUsers(context, getAuthUser().userid, authUser.userid);
                // A failed merge is only logged; the new user still replaces the old one below.
                if (!success) Log.d(TAG, "Merge User failed!");
            }
            mAuthUser = authUser;
        }

        private void setUsersMe(Schema.UserList user) {
          mUserProfile = user;
        }
        
        private Schema.UserList getUserProfile() {
          return mUserProfile;
        }
    }

    // -------------------------------------------------------------------------
    // Serialization
    // -------------------------------------------------------------------------

    private static boolean save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // The whole Session is encoded by ReflectiveDiskCache and then Base64-encoded so it fits
        // in a string preference.
        String sessionSerializedBase64 = Base64.encodeBase64String(ReflectiveDiskCache.encodeToByteArray(Session.class, mSession));
        editor.putString(SESSION, sessionSerializedBase64);
        // commit() writes synchronously and returns whether the write succeeded, which becomes
        // this method's result.
        return editor.commit();
    }

    public static boolean restore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

        String sessionSerializedBase64 = preferences.getString(SESSION, "");
        // An empty or blank stored value leaves the in-memory session as it is.
        if (StringUtils.isNotBlank(sessionSerializedBase64)) {
            Session session = (Session) ReflectiveDiskCache.getObject(Session.class, Base64.decodeBase64(sessionSerializedBase64));
            // Fields are copied into the existing final instance, so the other static accessors
            // see the restored values immediately.
            mSession.mISToken = session.mISToken;
            mSession.mType = session.mType;
            mSession.mAuthUser = session.mAuthUser;
            mSession.mUserProfile = session.mUserProfile;
        }
    
        // The Facebook credentials are restored only for Facebook sessions.
        if (mSession.mType == SESSIONTYPE_FACEBOOK)
          SessionStore.restore(Facebook.getSession(), context);
        
        // Uses the strict check, so a restored invitation session returns false even though its
        // data was loaded.
        return isSessionValid();
    }

    // -------------------------------------------------------------------------
    // Application login and logout
    // -------------------------------------------------------------------------

    /** Starts a login without a message and without a request code if there is no valid session.
     * @param context Context used to start the login.
     * @return The authenticated user, or the current (possibly null) user if a login was started.
     */
    public static Schema.AuthUser loginRequired(Context context) {
      // A messageId of 0 and a requestCode of -1 are passed on to doLogin as "no message" and "no
      // request code".
      return loginRequired(context, 0, -1);
    }

    /** Starts a login with a message and without a request code if there is no valid session.
     * @param context Context used to start the login.
     * @param messageId Message resource passed on to the login.
     * @return The authenticated user, or the current (possibly null) user if a login was started.
     */
    public static Schema.AuthUser loginRequired(Context context, int messageId) {
      return loginRequired(context, messageId, -1);
    }

    /** Starts a login if there is no valid session.
     * @param context Context used to start the login.
     * @param messageId Message resource passed on to the login.
     * @param requestCode Request code passed on to the login.
     * @return The authenticated user, or the current (possibly null) user if a login was started.
     */
    public static Schema.AuthUser loginRequired(Context context, int messageId, int requestCode) {
      // A valid non-invitation session short-circuits here, and no login is started.
      if (isSessionValid()) {
        return getAuthUser();
      }
      
      ((LiveShareApp)Core.currentApp(context)).doLogin(context, messageId, requestCode);
      return mSession.getAuthUser();
    }

    public static void logout(final Context context) {
      // Listeners hear onBeforeLogout synchronously on the caller's thread, before any logout work
      // is queued.
      onBeforeLogout();
      // The network and SDK logout calls run on the worker thread so the caller is not blocked.
      Core.getWorkerThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          ((LiveShareApp)Core.currentApp(context)).doLogout();
          
          // Read at run time on the worker thread, so the Facebook branch depends on the session
          // type at that moment, not when logout was called.
          if (mSession.getSessionType() == SESSIONTYPE_FACEBOOK)
          {
            // SessionEvents begin and finish are sent around the Facebook logout call; its
            // response listener ignores the result.
            SessionEvents.onLogoutBegin();
            Facebook.getSession().logout(context, new BaseRequestListener() {
              @Override
              public void onComplete(String response) {
              }
            });
            SessionEvents.onLogoutFinish();
          }
          
          // The server logout runs for every session type, after any Facebook logout.
          LiveShareServerAdapter.logout(context);
          
          // The confirmation toast goes back to the main thread because Toast cannot be shown from
          // the worker thread.
          Core.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, R.string.logged_out, Toast.LENGTH_SHORT).show();
            }}); 
        }
      });
    }
}
