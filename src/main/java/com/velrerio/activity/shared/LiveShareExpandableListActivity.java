package com.velrerio.activity.shared;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velrerio.core.shared.SessionManager;

/** Base ExpandableListActivity that delegates lifecycle, menu, progress and breadcrumb handling to LiveShareActivityInternal */
public class LiveShareExpandableListActivity extends ExpandableListActivity implements SessionManager.SessionListener, Breadcrumbable, ProgressManager {
    /** Private members */
    private final LiveShareActivityInternal mInternal = new LiveShareActivityInternal(this);
    
    /** SessionListener interface */
    @Override
    public void onAuthSucceeded() {
    }

    /**
     * No-op session callbacks; subclasses override what they need.
     */
    @Override
    public void onAuthFailed(String error) {
    }
    
    @Override
    public void onUserInfoChanged(int whatChanged) {
    }
    
    @Override
    public void onBeforeLogout() {
    }

    @Override
    public void onLogout() {
    }
    
    /** Activity implementation */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Helper setup runs before the framework's onCreate.
        mInternal.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
        mInternal.onStart();
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
        mInternal.onRestart();
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        mInternal.onResume();
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mInternal.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Called when the Menu button is first pressed only, this conveniently
     * allows us to do application-wide menu control.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The app-wide handler alone builds the menu.
        return mInternal.onCreateOptionsMenu(menu);
    }
    
    /**
     * Called when the Menu button is pressed only, this conveniently allows us
     * to do application-wide menu control.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mInternal.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Called when a menu item is selected, this conveniently allows us
     * to do application-wide menu control.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls back to super only when the app-wide handler leaves the item unhandled.
        return (mInternal.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item));
    }
    
    /**
     * Called when the Search button is first pressed only, this conveniently
     * allows us to do application-wide menu control.
     */
    @Override
    public boolean onSearchRequested() {
        // Search is handled app-wide; the default search is not started.
        return mInternal.onSearchRequested();
    }
    
    /** ProgressManager implementation */
    @Override
    public void showProgress() {
        mInternal.showProgress();
    }
    
    @Override
    public void showProgress(int resId) {
        mInternal.showProgress(resId);
    }
    
    @Override
    public void showProgress(String message) {
        mInternal.showProgress(message);
    }
    
    @Override
    public void hideProgress() {
        mInternal.hideProgress();
    }
    
    @Override
    protected void onUserLeaveHint() {
        mInternal.onUserLeaveHint();
        super.onUserLeaveHint();
    }
    
    @Override
    protected void onPause() {
        mInternal.onPause();
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        mInternal.onStop();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // Dialog dismissal and listener removal happen before super.onDestroy.
        mInternal.onDestroy();
        super.onDestroy();
    }
    
    /** Breadcrumbable implementation */
    @Override
    public int getBreadcrumbResource() {
        // Default breadcrumb values, overridden by subclasses.
        return -1;
    }
    
    @Override
    public int getBreadcrumbType() {
        return 0;
    }
    
    /** Self implementation */
    public BreadcrumbBar getBreadcrumbBar() {
        // Lazily obtained and null when the application provides no bar.
        return mInternal.getBreadcrumbBar();
    }
    
    public FacebookLogin getFacebookLogin() {
        return mInternal.getFacebookLogin();
    }
}
