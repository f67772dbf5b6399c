package com.velrerio.activity.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AnalyticsManager;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.LiveShareApp;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.core.shared.SessionManager;
import com.facebook.android.Facebook;

/**
 * Per-activity helper shared by the LiveShare base activities. The owning activity must implement
 * SessionManager.SessionListener.
 */
public class LiveShareActivityInternal implements SessionManager.SessionListener, ActivityTracker.ActivityTrackerListener {
    /** Private members */
    private static final String TAG = "LiveShareActivityInternal";
    /**
     * One login helper per activity, released in onDestroy.
     */
    private final FacebookLogin mFacebookLogin = new FacebookLogin();
    private ProgressDialog mSpinner;
    private Activity mContext;
    private BreadcrumbBar mBreadcrumbBar;
    
    /** Constructs the shared activity helper for the given activity */
    public LiveShareActivityInternal(Activity context) { 
        // Checked only when assertions are enabled; otherwise a non-listener fails later with
        // ClassCastException at the casts.
        assert(context instanceof SessionManager.SessionListener);
        mContext = context; 
    }
    
    /** SessionListener implementation */
    @Override
    public void onAuthSucceeded() {
        ((SessionManager.SessionListener)mContext).onAuthSucceeded();
    }

    @Override
    public void onAuthFailed(String error) {
        ((SessionManager.SessionListener)mContext).onAuthFailed(error);
    }
    
    @Override
    public void onUserInfoChanged(int whatChanged) {
        ((SessionManager.SessionListener)mContext).onUserInfoChanged(whatChanged);
    }
    
    @Override
    public void onBeforeLogout() {
        ((SessionManager.SessionListener)mContext).onBeforeLogout();
    }

    @Override
    public void onLogout() {
        ((SessionManager.SessionListener)mContext).onLogout();
    }

    /** Activity implementation */

    public void onCreate(Bundle savedInstanceState) {
        // Remember density
        PixelDensity.updatePixelDensity(mContext);
        
        ActivityTracker.onCreate(mContext);
        
        // The activity itself is registered, and it is removed again in onDestroy.
        SessionManager.addListener((SessionManager.SessionListener)mContext);
        // History changes re-run setupBreadcrumbBar.
        ActivityTracker.addListener(this);
        
        AnalyticsManager.init(mContext);
    }

    public void onStart() {
        // Paired with endSession in onStop.
        AnalyticsManager.startSession(mContext);
        ActivityTracker.onStart(mContext);
    }

    public void onRestart() {
        ActivityTracker.onRestart(mContext);
    }

    public void onResume() {
        AnalyticsManager.logPageView(mContext.getLocalClassName());
        ActivityTracker.onResume(mContext);
        
        // The bar is fetched again and updated on every resume.
        setupBreadcrumbBar();
    }
    
    @Override
    public void onActivityHistoryChanged() {
        setupBreadcrumbBar();
    }
    
    public BreadcrumbBar getBreadcrumbBar() {
        if (mBreadcrumbBar == null) {
            createBreadcrumbBar();
        }
        return mBreadcrumbBar;
    }
    
    /**
     * Replaces the cached bar on every call and returns false when the application has none.
     */
    private boolean createBreadcrumbBar() {
        // Get the breadcrumb bar from the application
        mBreadcrumbBar = ((LiveShareApp)Core.currentApp(mContext)).getBreadcrumbBar(mContext);
        boolean hasBar = (mBreadcrumbBar != null);
        if (hasBar) {
            // Limits the breadcrumb trail to a depth of 2.
            int maxDepth = 2; 
            mBreadcrumbBar.setMaxDepth(maxDepth);
        }
        
        return hasBar;
    }
    
    private void setupBreadcrumbBar() {
        if (createBreadcrumbBar()) {
            // Update the current breadcrumb and layout
            mBreadcrumbBar.update();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Only this request code is handled. Every result reaches the session, so a cancelled or
        // failed authorize ends the login with its cancel or error callback.
        case 32665:
            // if this is the result for a facebook authorize, deliver it to the
            // facebook session
            Log.d(TAG, "onActivityResult: performing fb authorize callback.");
            Facebook fb = Facebook.getSession();
            fb.authorizeCallback(requestCode, resultCode, data);
            break;
        default:
            break;
        }
    }
    
    /**
     * Called when the Menu button is first pressed only, this conveniently
     * allows us to do application-wide menu control.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return ((LiveShareApp)Core.currentApp(mContext)).onCreateOptionsMenu(mContext, menu);
    }
    
    /**
     * Called when the Menu button is pressed only, this conveniently allows us
     * to do application-wide preparation of menu options before display.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        ((LiveShareApp)Core.currentApp(mContext)).onPrepareOptionsMenu(mContext, menu);
    }
    
    /**
     * Called when a menu item is selected, this conveniently allows us
     * to do application-wide menu control.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return ((LiveShareApp)Core.currentApp(mContext)).onOptionsItemSelected(mContext, item);
    }
    
    /**
     * Called when the Search button is first pressed only, this conveniently
     * allows us to do application-wide menu control.
     */
    public boolean onSearchRequested() {
        return ((LiveShareApp)Core.currentApp(mContext)).onSearchRequested(mContext);
    }

    public FacebookLogin getFacebookLogin() {
        return mFacebookLogin;
    }

    public void showProgress() {
        showProgress(R.string.progressdialog_pleasewait);
    }

    public void showProgress(int resId) {
        showProgress(mContext.getString(resId));
    }

    public void showProgress(String message) {
        // Only one dialog at a time; a second call only logs and leaves the existing message
        // unchanged.
        if (mSpinner == null) {
            mSpinner = new ProgressDialog(mContext);
            // Window features must be requested before the dialog is shown.
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(message);
            mSpinner.show();
        }
        else {
            Log.d(TAG, "showProgress: called without matching hideProgress for previous showProgress.");
        }
    }

    public void hideProgress() {
        // Calling with no dialog showing only logs.
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
        else {
            Log.d(TAG, "hideProgress: called without call to showProgress.");
        }
    }
    
    public void onUserLeaveHint() {
    }

    
    public void onPause() {
        ActivityTracker.onPause(mContext);
    }
    
    public void onStop() {
        AnalyticsManager.endSession(mContext);
        ActivityTracker.onStop(mContext);
    }
    
    public void onDestroy() {
        // Dismissed before the activity goes away; a dialog still showing after that leaks its
        // window.
        hideProgress();
        mFacebookLogin.onDestroy();
        ActivityTracker.removeListener(this);
        ActivityTracker.onDestroy(mContext);
        SessionManager.removeListener((SessionManager.SessionListener)mContext);
        AnalyticsManager.shutdown();
        // After this, any call that uses mContext throws NullPointerException.
        mContext = null;
        mBreadcrumbBar = null;
    }
}
