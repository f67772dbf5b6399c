/*
 * Sets up the process at start: it installs crash reporting, reads the debuggable flag, creates
 * the Core and starts the update check. It then serves the app-wide hooks that activities delegate
 * to: the options menu, search, the breadcrumb bar and the login prompt. A small synchronized map
 * of globals is shared across threads. doLogin uses it to park a worker thread under a per-thread
 * key until the login dialog is declined or the login screen wakes it. doLogout clears the user's
 * entries from that map.
 */
package com.velrerio.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.velrerio.activity.UpdateService;
import com.velrerio.activity.shared.ActivityTracker;
import com.velrerio.activity.shared.BreadcrumbBar;
import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.activity.utils.BreadcrumbBarImpl;
import com.velrerio.app.liveshare.R;
import com.velrerio.constants.Constants;
import com.velrerio.core.shared.AnalyticsManager;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.LiveShareApp;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.utils.CrashUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: owns the Core, the process-wide globals and the app-wide menu, breadcrumb bar
 * and login prompt that every LiveShare activity hands on to.
 */
public class App extends Application implements LiveShareApp {
    private static final String TAG = "App";

    /**
     * True for a debuggable build (android:debuggable); shows debug-only settings.
     */
    public static boolean DEBUG = false;

    /**
     * The demo the gallery runs in consumption mode; null for the normal app.
     */
    private static final Constants.Demo sConsumptionMode = null;

    /**
     * Keys are Strings or Classes, values may be null; used from the UI, worker and feed threads.
     */
    private static final HashMap<Object, Object> sGlobals = new HashMap<Object, Object>();

    /**
     * Null until onCreate runs.
     */
    private Core mCore;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Sends a crash report saved by an earlier run, and reports crashes from now on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashUtils(this));
        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Core.onCreate may already need currentCore(), so the field is set first.
        mCore = new Core();
        mCore.onCreate(this);

        // Checks once per process for an update.
        startService(new Intent(this, UpdateService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes low-memory warnings on to the Core.
        mCore.onLowMemory();
    }

    @Override
    public Core getCore() {
        return mCore;
    }

    /**
     * Synchronized on the class, so UI, worker and feed threads see one consistent map. A null
     * result means either no entry or a stored null.
     */
    public static synchronized Object getGlobal(Object key) {
        return sGlobals.get(key);
    }

    public static synchronized void setGlobal(Object key, Object value) {
        sGlobals.put(key, value);
    }

    /**
     * Private; only doLogin and doLogout remove entries.
     */
    private static synchronized void removeGlobal(Object key) {
        sGlobals.remove(key);
    }

    /**
     * sConsumptionMode is a final null, so this always returns false here.
     */
    public static boolean isConsumptionMode() {
        return sConsumptionMode != null;
    }

    public static Constants.Demo getConsumptionMode() {
        return sConsumptionMode;
    }

    /**
     * The bar over the activity's liveshare_breadcrumbbar view, or null where it has none.
     */
    @Override
    public BreadcrumbBar getBreadcrumbBar(Context context) {
        // Any non-Activity context, or an activity without a LinearLayout breadcrumb view, gets
        // null.
        if (context instanceof Activity) {
            View root = ((Activity) context).findViewById(R.id.liveshare_breadcrumbbar);
            if (root instanceof LinearLayout) {
                return new BreadcrumbBarImpl(context, (LinearLayout) root);
            }
        }
        return null;
    }

    /**
     * Asks the user to log in (messageId, or a generic text when 0) and starts the login screen.
     * A worker thread waits here until the login screen closes or the user declines, so it can
     * check the session right after; the main thread only shows the prompt.
     */
    @Override
    public void doLogin(final Context context, final int messageId, final int requestCode) {
        final Thread caller = Thread.currentThread();
        // The main thread must not block, since the prompt itself needs it. It only shows the
        // prompt, with no thread name, and returns at once.
        if (caller == Core.getMainThread()) {
            showLoginPrompt(context, null, messageId, requestCode);
            return;
        }
        // A key unique per thread id. It registers the thread, so that wakeThread, here or in the
        // login screen, can find it by name.
        final String threadName = "login-" + caller.getId();
        setGlobal(threadName, caller);
        synchronized (caller) {
            // The monitor is held until wait(), so a wake from the UI thread cannot come before it.
            Core.postUiTask(new Runnable() {
                @Override
                public void run() {
                    showLoginPrompt(context, threadName, messageId, requestCode);
                }
            });
            try {
                // wait() releases the monitor, so the UI thread's wakeThread can take it and
                // notify. There is no timeout: only a notify or an interrupt ends the wait.
                caller.wait();
            } catch (InterruptedException e) {
                Log.d(TAG, "doLogin: interrupted");
            }
        }
        // Drops the thread from the globals once it is awake, so the map does not keep it.
        removeGlobal(threadName);
    }

    /**
     * Runs on the UI thread. With a non-Activity context the prompt goes over the current activity
     * and no result is requested; without any activity the login counts as declined.
     */
    private void showLoginPrompt(Context context, final String threadName, int messageId, int requestCode) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            // The last entry of the activity history is taken as the current activity.
            ArrayList<Activity> history = ActivityTracker.getActivityHistory();
            if (!history.isEmpty()) {
                activity = history.get(history.size() - 1);
            }
            // The host activity is not the caller, so -1 asks for no result.
            requestCode = -1;
        }
        // With no usable activity, the waiting thread is woken at once and sees no new session.
        if (activity == null || activity.isFinishing()) {
            wakeThread(threadName);
            return;
        }
        final Activity host = activity;
        final int loginRequestCode = requestCode;
        // A one-element array lets the click and dismiss listeners share a flag. A positive click
        // sets it before the dialog dismisses, so onDismiss then leaves the waking to the login
        // screen.
        final boolean[] loginStarted = new boolean[1];
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(R.string.loginrequired_title)
                .setMessage(messageId != 0 ? messageId : R.string.loginrequired_generictext)
                .setPositiveButton(R.string.loginrequired_positivebutton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // LoginActivity wakes the thread when it closes.
                        loginStarted[0] = true;
                        ActivityLauncher.startLoginActivity(host, threadName, loginRequestCode);
                    }
                })
                .setNegativeButton(R.string.loginrequired_negativebutton, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Declined, backed out, or the activity went away.
                if (!loginStarted[0]) {
                    wakeThread(threadName);
                }
            }
        });
        // Every way of closing the dialog ends in onDismiss, so a waiting thread is always either
        // woken here or handed to the login screen.
        dialog.show();
    }

    private static void wakeThread(String threadName) {
        // A null name comes from the main-thread path, where no thread waits.
        if (threadName != null) {
            Thread thread = (Thread) getGlobal(threadName);
            if (thread != null) {
                synchronized (thread) {
                    // notify needs the thread's monitor; only one thread waits on it, so notify is
                    // enough.
                    thread.notify();
                }
            }
        }
    }

    /**
     * Forgets the data of the user who logs out; SessionManager then ends the session.
     */
    @Override
    public void doLogout() {
        // Drops the cached stream list and friend data, so the next user does not see them.
        removeGlobal("MyStreamListKey");
        removeGlobal(FriendInfo.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Context context, Menu menu) {
        AnalyticsManager.logEvent(AnalyticsManager.EVENT_OPTIONSBUTTON);
        new MenuInflater(context).inflate(R.menu.liveshare_menu, menu);
        return true;
    }

    /**
     * The last item logs out while there is a session and logs in otherwise.
     */
    @Override
    public void onPrepareOptionsMenu(Context context, Menu menu) {
        // The same menu item swaps title and icon with the session state.
        final boolean loggedIn = SessionManager.isSessionValid();
        MenuItem item = menu.findItem(R.id.menuitem_logout);
        item.setTitle(loggedIn ? R.string.menuitems_logout : R.string.menuitems_login);
        item.setIcon(loggedIn ? R.drawable.menuitem_icon_logout : R.drawable.menuitem_icon_login);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menuitem_search:
            // Shares onSearchRequested, so the menu and the search key log the same event.
            return onSearchRequested(context);
        case R.id.menuitem_settings:
            ActivityLauncher.startSettingsActivity(context);
            return true;
        case R.id.menuitem_logout:
            // One item toggles: it logs out with a session and opens login without one.
            if (SessionManager.isSessionValid()) {
                SessionManager.logout(context);
            } else {
                ActivityLauncher.startLoginActivity(context);
            }
            return true;
        default:
            // Items not handled here return false, so the activity's own handling can take them.
            return false;
        }
    }

    @Override
    public boolean onSearchRequested(Context context) {
        AnalyticsManager.logEvent(AnalyticsManager.EVENT_SEARCHBUTTON);
        ActivityLauncher.startSearchActivity(context);
        return true;
    }
}
