/*
 * Tracks the device's network state and passes each change on to registered observers. The
 * constructor reads the active network once. onReceive then takes the network info carried by each
 * connectivity broadcast and forwards the latest known value to every observer. areWeConnected
 * queries the system again instead of trusting the cached value. In non-release builds, each
 * update is written to the debug log.
 */
package com.velrerio.core.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velrerio.data.NetworkObserver;

import java.util.ArrayList;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";
    private final ArrayList<NetworkObserver> mObserverList;
    private NetworkInfo mNetworkInfo;
    private ConnectivityManager mManager;
    private Context mContext;

    public ConnectivityReceiver(Context context) {
        mContext = context;
        mObserverList = new ArrayList<NetworkObserver>();
        mManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // If this query throws, the error is logged and mNetworkInfo stays null until a
            // broadcast or areWeConnected sets it.
            mNetworkInfo = mManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.e(TAG, "Manager error: " + e.getMessage());
        }
    }

    public boolean areWeConnected() {
        mNetworkInfo = mManager.getActiveNetworkInfo();
        DebugPrintNetworkStatus();
        // A missing network gives false. A network that is available but not yet connected counts
        // as connected.
        return (mNetworkInfo != null && (mNetworkInfo.isAvailable() || mNetworkInfo.isConnected()));
    }

    public void addListener(NetworkObserver observer) {
        mObserverList.add(observer);
        // A new observer gets the last known state at once, but only if one has been seen.
        if (mNetworkInfo != null) {
            observer.updateNetworkStatus(mNetworkInfo);
        }
    }

    public void removeListener(NetworkObserver observer) {
        mObserverList.remove(observer);
    }

    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkinfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // A broadcast without network info keeps the previous value. Observers are still notified,
        // and they can receive null if no state was ever known.
        if (networkinfo != null) {
            mNetworkInfo = networkinfo;
            DebugPrintNetworkStatus();
        }
        // Iterating from the end means an observer that removes itself during its callback does
        // not cause the next observer to be skipped.
        for (int i = mObserverList.size() - 1; i >= 0; --i) {
            NetworkObserver n = mObserverList.get(i);
            if (n != null) {
                n.updateNetworkStatus(mNetworkInfo);
            }
        }
    }

    private void DebugPrintNetworkStatus() {
        boolean showLog = !Core.currentCore(mContext).isReleaseBuild();
        if (showLog) {
            // Availability is checked before connection, so a network that is both is logged as
            // available.
            if (mNetworkInfo == null) {
                Log.d(TAG, "AppNetwork: networkinfo queried null.");
            } else if (mNetworkInfo.isAvailable()) {
                Log.d(TAG, "AppNetwork: networkinfo queried available.");
            } else if (mNetworkInfo.isConnected()) {
                Log.d(TAG, "AppNetwork: networkinfo queried connected.");
            } else {
                Log.d(TAG, "AppNetwork: networkinfo queried disconnected.");
            }
        }
    }
}
