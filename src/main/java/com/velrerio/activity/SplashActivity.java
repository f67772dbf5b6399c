/*
 * Routes the app's launch to its first screen. In consumption mode onCreate opens the gallery;
 * otherwise it opens the streams screen when the session is valid, or the welcome screen when it
 * is not, and passes the launch intent along. Later resumes route again by session state, and
 * mJustCreated skips the resume that directly follows onCreate. Results returned to this activity
 * can finish it or reopen the streams screen.
 */
package com.velrerio.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.core.App;
import com.velrerio.core.shared.SessionManager;

import java.util.Iterator;
import java.util.List;

public class SplashActivity extends LiveShareActivity {
    
	private static final String TAG="SplashActivity";
    /**
     * True from onCreate, which has already routed the launch, until the first onResume.
     */
    private boolean mJustCreated;
    /**
     * Logs the base package, activity count and running count of each of up to 100 running tasks,
     * then a separator line.
     */
    private Runnable taskLogger = new Runnable() {

        public void run() {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
            Iterator<ActivityManager.RunningTaskInfo> it = list.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningTaskInfo task = it.next();
                Log.d(TAG, "TASK: " + task.baseActivity.getPackageName());
                Log.d(TAG, "TASK activities: " + task.numActivities);
                Log.d(TAG, "TASK running: " + task.numRunning);
            }
            Log.d(TAG, "--------------------------------------------");
        }


    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJustCreated = true;

        // Consumption mode goes straight to the gallery without checking the session, and only the
        // other path passes the launch intent on.
        if (App.isConsumptionMode()) {
            ActivityLauncher.startGalleryActivity(this);
        } else {
            if (SessionManager.isSessionValid()) {
                ActivityLauncher.startMyStreamsActivity(this, true, getIntent(), false);
            } else {
                ActivityLauncher.startWelcomeActivity(this, true, getIntent());
            }
        }
    }

    /**
     * Runs on every return to the foreground, so coming back here routes by session state again.
     * The first resume follows onCreate's routing and starts nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mJustCreated) {
            mJustCreated = false;
        } else if (SessionManager.isSessionValid()) {
          ActivityLauncher.startMyStreamsActivity(this);
        } else {
            ActivityLauncher.startWelcomeActivity(this);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code. A result of 1 finishes this activity,
        // 4 reopens the streams screen with the extra true flag, and any other code leaves the
        // activity in place.
        switch (resultCode) {
        case 1: {            
            Log.d(TAG, "Finishing.");
            finish();
            break;
        }
        case 4:{
        	ActivityLauncher.startMyStreamsActivity(this,true);
        	break;
        }
        }
    }
}
