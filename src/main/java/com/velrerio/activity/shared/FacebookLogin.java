/*
 * Runs a Facebook sign-in for an activity. login and auth register a session listener with
 * SessionEvents and ask the shared Facebook session to authorize with a fixed permission list.
 * Dialog results become SessionEvents login success or error, and errors get an alert while not
 * destroyed. The session listener then tells the FacebookLoginListener and removes itself. In
 * login mode success also logs an event, and a background task authenticates with the server and
 * saves the session. onDestroy must be called when the owner goes away; after it, init does
 * nothing.
 */
package com.velrerio.activity.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AnalyticsManager;
import com.velrerio.core.shared.Core;
import com.velrerio.network.LiveShareServerAdapter;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

public class FacebookLogin {
    public interface FacebookLoginListener {
        void onFacebookLoginSuccess();
        void onFacebookLoginFailure(String errorDescription);
    }

    private static final String TAG = "FacebookLogin";
    private static final String[] PERMISSIONS = new String[] { "offline_access, email" };

    private Activity mActivity;
    private FacebookLoginListener mFBListener;
    private Facebook mFb;
    private FacebookLoginSessionListener mSessionListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private LoginDialogListener mFBDialogListener;
    private boolean mIsFinishing = false;
    /**
     * True for login, false for auth; decides whether a successful auth also signs in to the
     * server.
     */
    private boolean mLoginAfterAuth;

    public FacebookLogin() {
        mFBDialogListener = new LoginDialogListener();
        mSessionListener = new FacebookLoginSessionListener();
    }

    public void login(Activity activity) {
        init(activity, true);
    }

    public void auth(Activity activity) {
        init(activity, false);
    }
  
    private void init(Activity activity, boolean loginAfterAuth) {
        if (!isActivityFinishing()) {
            mActivity = activity;
            mLoginAfterAuth = loginAfterAuth;

            SessionEvents.addAuthListener(mSessionListener);

            // An activity that implements the listener replaces any listener set through
            // setFbListener; otherwise that one is kept.
            if (activity instanceof FacebookLoginListener) {
                mFBListener = (FacebookLoginListener) activity;
            }

            mFb = Facebook.getSession();
            mFb.authorize(mActivity, PERMISSIONS, mFBDialogListener);
        }
    }

    public void setFbListener(FacebookLoginListener fbListener) {
        mFBListener = fbListener;
    }

    // Unregister the session listener on the UI thread.
    private void removeAuthListener() {
        // Called from inside the listener's own callbacks; the removal is posted as a UI task
        // instead of done during that dispatch.
        Core.postUiTask(new Runnable() {
            @Override
            public void run() {
                SessionEvents.removeAuthListener(mSessionListener);

            }});        
    }
    
    public void onDestroy() {
        // Once set, init becomes a no-op and dialog errors no longer show alerts.
        mIsFinishing = true;
        SessionEvents.removeAuthListener(mSessionListener);
    }
  
    private final boolean isActivityFinishing() {
        return mIsFinishing;
    }

    private final class LoginDialogListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        @Override
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            if (!isActivityFinishing()) {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle(R.string.facebooklogin_fb_error);
                alertDialog.setMessage(error.getMessage());
                alertDialog.setButton(mActivity.getString(R.string.alertdialog_button_ok), mErrorDialogListener);
                alertDialog.show();
                alertDialog.setOnDismissListener(mOnDismissListener);
            }
        }

        @Override
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            if (!isActivityFinishing()) {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle(R.string.facebooklogin_conn_error);
                alertDialog.setMessage(error.getMessage());
                alertDialog.setButton(mActivity.getString(R.string.alertdialog_button_ok), mErrorDialogListener);
                alertDialog.show();
                alertDialog.setOnDismissListener(mOnDismissListener);
            }
        }

        /**
         * Cancelling sends nothing to SessionEvents, so the listener is not told and stays
         * registered.
         */
        @Override
        public void onCancel() {
        }

        @Override public void onDismiss() { }
    }

    private class FacebookLoginSessionListener implements SessionEvents.AuthListener {
        @Override
        public void onAuthSucceed() {
            // Server sign-in and the analytics event happen only in login mode; the listener is
            // told in both modes.
            if (mLoginAfterAuth) {
                AnalyticsManager.logEvent("LoggedInSession");
                new AuthenticateUserWithIS().execute();
            }
            
            if (mFBListener != null) {
                mFBListener.onFacebookLoginSuccess();
            }
            removeAuthListener();
        }
      
        @Override
        public void onAuthFail(String error) {
            if (mFBListener != null) {
                mFBListener.onFacebookLoginFailure(error);
            }
            removeAuthListener();
        }
    }      
    
    private class AuthenticateUserWithIS extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Runs off the UI thread, then stores the session; the returned value is always true.
            LiveShareServerAdapter.authenticateISWithFacebook(mActivity);
            SessionStore.save(mFb, mActivity);
            return true;
        }
    }

    private DialogInterface.OnClickListener mErrorDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button dismisses the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
            }
        }
    }; 
}
