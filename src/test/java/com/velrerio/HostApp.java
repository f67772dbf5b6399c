package com.velrerio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.velrerio.core.App;

/**
 * App as the host installs it: like every installed build its package carries a signature, which
 * Robolectric's package manager lacks, and App's first work already reads it.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] { new Signature("3082release".getBytes()) };
        super.onCreate();
    }
}
