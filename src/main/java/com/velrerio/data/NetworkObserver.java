/*
 * Callback through which a NetworkInfo status is passed to an observer.
 */
package com.velrerio.data;

import android.net.NetworkInfo;

public interface NetworkObserver
{
    public void updateNetworkStatus(NetworkInfo status);
}
