// Stand-in for the Urban Airship SDK's PushManager: turns push on and off in the kept push
// preferences, which live in the running Application's SharedPreferences (nothing in the app hands
// the SDK a Context, so it asks ActivityThread for the Application). No push service is contacted.
package com.urbanairship.push;

import android.app.ActivityThread;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";

    private static PushManager sShared;

    public static synchronized PushManager shared() {
        if (sShared == null) {
            sShared = new PushManager();
        }
        return sShared;
    }

    public static void enablePush() {
        Log.d(TAG, "enablePush");
        shared().getPreferences().setPushEnabled(true);
    }

    public static void disablePush() {
        Log.d(TAG, "disablePush");
        shared().getPreferences().setPushEnabled(false);
    }

    public PushPreferences getPreferences() {
        return new PushPreferences(ActivityThread.currentApplication());
    }
}
