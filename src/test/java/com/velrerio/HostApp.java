/*
 * Prepares each test's App before its own start runs: the package gets a signature, the stored
 * session is cleared on the first start only, and the Facebook token and login are dropped before
 * App.onCreate.
 */
package com.velrerio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.android.Facebook;
import com.velrerio.core.App;
import com.velrerio.core.shared.SessionManager;

/**
 * App as the host starts it for each test: a new install in a new process. Like every installed
 * build its package carries a signature, which Robolectric's package manager lacks and App's first
 * work already reads; and no session or login of an earlier test is left in static state.
 */
public class HostApp extends App {
    /** Set by the first start; a later start is a new process of the same install, whose files stay. */
    private boolean mInstalled;

    @Override
    public void onCreate() {
        // The package manager's own mutable PackageInfo is edited in place, so the signature must
        // be set before super.onCreate, which reads it.
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] { new Signature("3082release".getBytes()) };
        // Later starts skip this, so whatever an earlier start saved survives into the next start.
        if (!mInstalled) {
            SessionManager.onLogout(this);
            mInstalled = true;
        }
        Facebook.getSession().setToken(null);
        doLogout();
        super.onCreate();
    }
}
