/*
 * Tests that My Streams and Search reload when connectivity returns. The network helper installs a
 * Wi-Fi NetworkInfo on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION with it and
 * idles the main looper so receivers run. The test creates a stream while the network is down and
 * expects it to appear after the up broadcast.
 */
package com.velrerio.misc;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velrerio.AppHost;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.PollManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network return: when connectivity comes back, My Streams and Search load again. */
public class NetworkReturnTest extends AppHost {
    private void network(boolean up) {
        // Detailed state, availability and state all follow the one flag, with type Wi-Fi and
        // subtype 0, so receivers reading any of them see a consistent network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Set before the broadcast, so a receiver that asks ConnectivityManager for the active
        // network gets the same info as the extra.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Broadcast delivery is posted to the main looper; idling runs the receivers before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myStreamsAndSearchRefreshWhenNetworkComesBack() {
        String email = newEmail();
        long me = remoteUser("Nia", "Net", email, "secret1");
        long other = remoteUser("Ola", "Other", newEmail(), "secret1");
        String name = "Back online " + System.nanoTime();
        Lists.stream(other, name + " a", 2, me);
        ListActivity home = (ListActivity) Lists.myStreams(this, email);
        Lists.waitForRow(home.getListView(), name + " a");

        // My Streams also polls every 10 s; held here so only the network return can show the new stream.
        PollManager.pauseRunnableByGroup("EventRefresh");
        network(false);
        // Created between the down and up broadcasts, so only the reload on the return can bring
        // it in.
        Lists.stream(other, name + " b", 2, me);
        network(true);
        Lists.waitForRow(home.getListView(), name + " b");

        // Search opens from the options menu of My Streams; searching for the shared name prefix
        // first shows stream a.
        shadowOf(home).clickMenuItem(R.id.menuitem_search);
        ListActivity search = (ListActivity) next();
        type(search, R.id.SearchField, name);
        click(search, R.id.SearchButton);
        Lists.waitForRow(search.getListView(), name + " a");
        network(false);
        // Its name carries the same prefix, so the reloaded search results must include it.
        Lists.stream(other, name + " c", 1, 0);
        network(true);
        Lists.waitForRow(search.getListView(), name + " c");
    }
}
