/*
 * Tests the location prompt on My Streams and the removal of LocationHandler observers. myStreams
 * creates a remote user, sets every location provider of the shadow LocationManager on or off, and
 * then opens My Streams. prompt scans the dialogs Robolectric recorded for the alert whose message
 * is the location_gpsdisabled string. The tests assert on that dialog and on the activity its
 * positive button starts. The last test drives LocationHandler directly: it feeds the handler a
 * fix after an observer was added and removed.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.velrerio.AppHost;
import com.velrerio.app.liveshare.R;
import com.velrerio.data.LocationHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Location: with the phone's location off, My Streams asks to open the location settings, and an
 * observer taken off hears no more fixes.
 */
public class LocationPromptTest extends AppHost {
    /**
     * Every provider the shadow manager knows is set the same way before the screen opens, so no
     * provider is left on when location is meant to be off.
     */
    private Activity myStreams(boolean location) {
        String email = newEmail();
        remoteUser("Lou", "Cation", email, "secret1");
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, location);
        }
        return Lists.myStreams(this, email);
    }

    /** The settings prompt if it shows. */
    private static AlertDialog prompt(Activity home) {
        // getShownDialogs also keeps dialogs that were later dismissed, hence the isShowing check,
        // and the message match tells this prompt apart from other alerts. Returns null when
        // nothing matches, which locationOnShowsNoPrompt relies on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && home.getString(R.string.location_gpsdisabled)
                    .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void locationOffShowsTheSettingsPrompt() {
        Activity home = myStreams(false);
        AlertDialog prompt = prompt(home);
        // Polls until the for-result queue is empty, so the read after the click returns only what
        // the prompt's button started; the empty body is intended.
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
            // Screens the login asked for before.
        }
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect may be posted to the main looper; idling runs it before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The request code is pinned too, so a change to it shows up here.
        assertEquals(5, settings.requestCode);
    }

    @Test
    public void locationOnShowsNoPrompt() {
        assertNull(prompt(myStreams(true)));
    }

    @Test
    public void removedLocationObserverHearsNoMoreFixes() {
        // A one-element array lets the anonymous observer bump a counter the test can read, since
        // a captured local must be effectively final.
        final int[] fixes = new int[1];
        LocationHandler.LocationObserver observer = new LocationHandler.LocationObserver() {
            public void updateLocation(Location l) {
                fixes[0]++;
            }
        };
        LocationHandler handler = LocationHandler.get(mApp);
        handler.addListener(observer);
        handler.removeListener(observer);
        // The count is taken after removal, so the assertion checks only the fix delivered below,
        // whatever was delivered while the observer was registered.
        int before = fixes[0];
        handler.onLocationChanged(new Location(LocationManager.NETWORK_PROVIDER));
        assertEquals(before, fixes[0]);
    }
}
