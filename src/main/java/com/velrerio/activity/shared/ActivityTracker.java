/*
 * Static registry of live activities, fed by the lifecycle calls of each activity. onCreate adds a
 * State keyed by the activity, onDestroy removes it, and both notify the history listeners.
 * onStart and onStop keep a count of running activities. The count reaching one starts the core
 * services, reaching zero stops them, and it also decides isLiveshareForeground.
 * getActivityHistory returns the tracked activities in creation order. Nothing is locked; Android
 * delivers these lifecycle callbacks on the main thread.
 */
package com.velrerio.activity.shared;

import android.app.Activity;
import android.util.Log;

import com.velrerio.core.shared.Core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActivityTracker {
    private static final String TAG = "ActivityTracker";

    public enum ActivityState {
        CREATED,
        STARTED,
        RESTARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED;
    }

    public interface ActivityTrackerListener {
        /**
         * Called after an activity is added to or removed from the tracked set, not on other state
         * changes.
         */
        public void onActivityHistoryChanged();
    }

    /**
     * Listeners are held strongly until removed; adding one twice means it is called twice.
     */
    private static ArrayList<ActivityTrackerListener> sListeners = new ArrayList<ActivityTrackerListener>();

    public static void addListener(ActivityTrackerListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(ActivityTrackerListener listener) {
        sListeners.remove(listener);
    }

    private static void fireOnActivityHistoryChanged() {
        // Copy list of listeners first to allow listeners to de-register.
        ArrayList<ActivityTrackerListener> listeners = new ArrayList<ActivityTrackerListener>(sListeners);

        for (ActivityTrackerListener l : listeners) {
            l.onActivityHistoryChanged();
        }
    }

    // Lifecycle state of a tracked activity, with a sequence number giving its creation order.
    private static class State {
        /**
         * Shared by all States and raised once per construction, so a higher number means created
         * later.
         */
        private static int sNextSeqNum = 0;
        private String mName;
        private int mSeqNum;
        private Activity mActivity;
        private ActivityState mState = ActivityState.CREATED;

        public State(Activity activity) {
            // Strips the fixed component-name prefix and the closing brace to give a short name,
            // used only in the debug dumps.
            mName = StringUtils.remove(StringUtils.remove(activity.getComponentName().toString(), "ComponentInfo{com.velrerio.app.liveshare/com.velrerio.views."), '}');
            mSeqNum = sNextSeqNum++;
            mActivity = activity;
        }
    }

    // Comparator that sorts States from least-recent to most-recent.
    private static class StateComparator implements Comparator<State> {
        @Override
        public int compare(State left, State right) {
            // Sequence numbers differ for every State, so 0 is never needed; e.g. 3 against 5
            // gives -1 and the older activity sorts first.
            return left.mSeqNum < right.mSeqNum ? -1 : 1;
        }
    }

    private static HashMap<Activity, State> sStateMap = new HashMap<Activity, State>();

    // Count of running activities -- zero if, and only if, the app is *not* in the foreground.
    private static int sRunningActivities = 0;
    // Track status of services so we know when they need to be started/stopped.
    private static boolean sServicesStarted = false;

    public static boolean isLiveshareForeground() {
        Log.d(TAG, "isLiveshareForeground: " + (sRunningActivities > 0));
        return sRunningActivities > 0;
    }

    public static ArrayList<Activity> getActivityHistory() {
        // Put activities in least-recent to most-recent order for consumer convenience.
        ArrayList<State> states = new ArrayList<State>(sStateMap.values());
        Collections.sort(states, new StateComparator());
        ArrayList<Activity> result = new ArrayList<Activity>(sStateMap.size());
        for (State s : states) {
            result.add(s.mActivity);
        }
        return result;
    }

    /** Activity lifecycle calls. */

    protected static void onCreate(Activity context) {
        // The assert only runs with assertions enabled; otherwise a second onCreate replaces the
        // State and gives it a new sequence number.
        assert !sStateMap.containsKey(context);
        sStateMap.put(context, new State(context));
        fireOnActivityHistoryChanged();
        dumpStateMap();
    }

    protected static void onRestart(Activity context) {
        State s = sStateMap.get(context);
        s.mState = ActivityState.RESTARTED;
        sStateMap.put(context, s);
        dumpStateMap();
    }

    protected static void onStart(Activity context) {
        State s = sStateMap.get(context);
        s.mState = ActivityState.STARTED;

        // Counted before updateCoreState so the first start sees exactly 1.
        ++sRunningActivities;
        updateCoreState(context);

        sStateMap.put(context, s);
        dumpStateMap();
    }

    protected static void onResume(Activity context) {
        State s = sStateMap.get(context);
        s.mState = ActivityState.RESUMED;
        sStateMap.put(context, s);
        dumpStateMap();
    }

    protected static void onPause(Activity context) {
        State s = sStateMap.get(context);
        s.mState = ActivityState.PAUSED;
        sStateMap.put(context, s);
        // Services are flushed on every pause, whether or not the app is leaving the foreground.
        Core.flushServices();
        dumpStateMap();
    }

    protected static void onStop(Activity context) {
        State s = sStateMap.get(context);
        s.mState = ActivityState.STOPPED;

        // Counted down before updateCoreState so the last stop sees 0.
        --sRunningActivities;
        updateCoreState(context);

        sStateMap.put(context, s);
        dumpStateMap();
    }

    protected static void onDestroy(Activity context) {
        State s = sStateMap.get(context);
        s.mState = ActivityState.DESTROYED;
        sStateMap.put(context, s);
        dumpStateMap();
        // Dumped while still marked DESTROYED so the log shows it, then removed.
        sStateMap.remove(context);
        fireOnActivityHistoryChanged();
    }

    private static void updateCoreState(Activity context) {
        assert sRunningActivities >= 0;
        Core core = Core.currentCore(context);
        // Acts only on the edges. For example, A starts (1, services start), B starts (2,
        // nothing), A stops (1, nothing, already started), B stops (0, services stop). The flag
        // keeps a repeated count of 1 or 0 from starting or stopping twice.
        if ((sRunningActivities == 1) && !sServicesStarted) {
            core.startServices();
            sServicesStarted = true;
        } else if ((sRunningActivities == 0) && sServicesStarted) {
            core.stopServices();
            sServicesStarted = false;
        }
    }

    /** Debug. */

    private static String stateToString(ActivityState state) {
        String s;
        switch (state) {
            case CREATED:
                s = "created";
                break;
            case PAUSED:
                s = "paused";
                break;
            case RESTARTED:
                s = "restarted";
                break;
            case RESUMED:
                s = "resumed";
                break;
            case STARTED:
                s = "started";
                break;
            case STOPPED:
                s = "stopped";
                break;
            case DESTROYED:
                s = "destroyed";
                break;
            default:
                s = "(unknown)";
                break;
        }
        return s;
    }

    public static void dumpStateMap() {
        Log.d(TAG, "-- State map dump:");
        // HashMap order, not creation order; the sequence numbers in each line give the real
        // order.
        for (Map.Entry<Activity, State> e : sStateMap.entrySet()) {
            State s = e.getValue();
            Log.d(TAG, s.mSeqNum + ": " + s.mName + ": \t\t" + stateToString(s.mState));
        }
        Log.d(TAG, "-- End state map dump.");
    }

    /**
     * Expects every activity in the stack to be tracked, e.g. the list from getActivityHistory.
     */
    public static void dumpStateStack(ArrayList<Activity> stack) {
        Log.d(TAG, "-- State stack dump:");
        for (Activity a : stack) {
            State s = sStateMap.get(a);
            Log.d(TAG, s.mSeqNum + ": " + s.mName + ": " + stateToString(s.mState));
        }
        Log.d(TAG, "-- End state stack dump.");
    }

}
