/*
 * Defines what the Application object must implement so Core.currentCore can cast to it: the Core
 * instance, login and logout, a breadcrumb bar, and options-menu and search handling for a given
 * Context.
 */
package com.velrerio.core.shared;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.velrerio.activity.shared.BreadcrumbBar;

public interface LiveShareApp {
    public BreadcrumbBar getBreadcrumbBar(Context context);
    public void doLogin(Context context, int requestId, int segmentId);
    public void doLogout();
    public Core getCore();
    public boolean onCreateOptionsMenu(Context context, Menu menu);
    public boolean onSearchRequested(Context context);
    public boolean onOptionsItemSelected(Context context, MenuItem item);
    public void onPrepareOptionsMenu(Context context, Menu menu);
}
