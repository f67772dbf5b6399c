package com.velrerio.activity.shared;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velrerio.core.shared.SessionManager;

/** Base ListActivity that delegates lifecycle, menu, progress and breadcrumb handling to LiveShareActivityInternal */
public class LiveShareListActivity extends ListActivity implements SessionManager.SessionListener, Breadcrumbable, ProgressManager {
    /** Private members */
    private final LiveShareActivityInternal mInternal = new LiveShareActivityInternal(this);
    
    /** SessionListener interface */
    @Override
    public void onAuthSucceeded() {
    }

    /**
     * Empty defaults for subclasses to override.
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
        // Helper setup precedes the framework's onCreate.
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
        // Menu creation is delegated wholly to the app-wide handler.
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
        // super sees the item only if the app-wide handler returns false.
        return (mInternal.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item));
    }
    
    /**
     * Called when the Search button is first pressed only, this conveniently
     * allows us to do application-wide menu control.
     */
    @Override
    public boolean onSearchRequested() {
        // Delegated; the default search UI is not invoked.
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
    protected void onPause() {
        mInternal.onPause();
        super.onPause();
    }
    
    @Override
    protected void onUserLeaveHint() {
        mInternal.onUserLeaveHint();
        super.onUserLeaveHint();
    }
    
    @Override
    protected void onStop() {
        mInternal.onStop();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // The helper cleans up the dialog and listeners before super.onDestroy.
        mInternal.onDestroy();
        super.onDestroy();
    }

    /** Breadcrumbable implementation */
    @Override
    public int getBreadcrumbResource() {
        // Defaults; subclasses provide their own breadcrumb values.
        return -1;
    }
    
    @Override
    public int getBreadcrumbType() {
        return 0;
    }
    
    /** Self implementation */
    public BreadcrumbBar getBreadcrumbBar() {
        // May be null when the application provides no bar.
        return mInternal.getBreadcrumbBar();
    }
    
    public FacebookLogin getFacebookLogin() {
        return mInternal.getFacebookLogin();
    }
}
