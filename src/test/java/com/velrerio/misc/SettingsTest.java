/*
 * Tests the settings activity opened from the options menu. openSettings clicks the menu item and
 * builds the started SettingsDialogActivity from the recorded intent through a full setup. The
 * push test toggles the switches, then reads them back from the push library's preferences and
 * from a second settings screen. The server test marks the build as debug, through App.DEBUG and
 * the package signature, and switches to the test servers, which logs out. The After method puts
 * App.DEBUG and the server URLs back for later tests.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.view.View;
import android.widget.CompoundButton;

import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.velrerio.AppHost;
import com.velrerio.activity.SettingsDialogActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.ServerConfig;
import com.velrerio.core.shared.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Settings dialog from the options menu: push switches, and the server choice of a debug build. */
public class SettingsTest extends AppHost {
    @After
    public void releaseBuild() {
        // Both are static and outlive the test. Without this, a later test would run against the
        // test servers or with the server choice shown.
        App.DEBUG = false;
        ServerConfig.resetServerUrls();
    }

    /** Opens the settings from the options menu of the screen shown. */
    private ActivityController<SettingsDialogActivity> openSettings(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.menuitem_settings);
        // Robolectric records the start but does not launch it; building from that intent gives
        // the screen whatever extras the menu handler set.
        return Robolectric.buildActivity(SettingsDialogActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
    }

    private static boolean checked(Activity settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    @Test
    public void pushSoundAndVibrateReachPushPreferencesAndSurviveRestart() {
        launch();
        Activity welcome = next();
        ActivityController<SettingsDialogActivity> dialog = openSettings(welcome);
        Activity settings = dialog.get();
        // Push starts enabled on a fresh install.
        assertTrue(checked(settings, R.id.pushEnabled));
        // Sound and vibrate are turned off before push, because once push is off they are
        // disabled, as the next assertion shows.
        click(settings, R.id.soundEnabled);
        click(settings, R.id.vibrateEnabled);
        click(settings, R.id.pushEnabled);
        assertFalse(settings.findViewById(R.id.soundEnabled).isEnabled());
        // Without App.DEBUG the server choice is hidden and the production URL is in use.
        assertEquals(View.GONE, settings.findViewById(R.id.serverEnvironmentGroup).getVisibility());
        assertEquals("https://api.example/api/v1", ServerConfig.getLiveShareUrl(mApp));
        // Closing through pause, stop and destroy means the checks below read what was stored, not
        // just the state of switches on a live screen.
        dialog.pause().stop().destroy();

        PushPreferences prefs = PushManager.shared().getPreferences();
        assertFalse(prefs.isPushEnabled());
        assertFalse(prefs.isSoundEnabled());
        assertFalse(prefs.isVibrateEnabled());
        Activity again = openSettings(welcome).get();
        assertFalse(checked(again, R.id.pushEnabled));
        assertFalse(checked(again, R.id.soundEnabled));
        assertFalse(checked(again, R.id.vibrateEnabled));
    }

    @Test
    public void debugBuildServerChoiceLogsOutAndSwitchesServers() {
        String email = newEmail();
        remoteUser("Deb", "Ugger", email, "secret1");
        Activity login = logIn(email, "secret1");
        // Both the package signature and App.DEBUG are set before the screen opens, so it builds
        // itself with the server choice shown.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[] { new Signature("3082Android Debug".getBytes()) };
        App.DEBUG = true;
        Activity settings = openSettings(login).get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.serverEnvironmentGroup).getVisibility());
        assertTrue(checked(settings, R.id.radioProduction));

        // Choosing the test servers shows a restart toast at once and logs out afterwards, hence
        // the wait on both the session and the latest toast.
        click(settings, R.id.radioTest);
        assertEquals("Server settings updated. Kill and restart LiveShare.", ShadowToast.getTextOfLatestToast());
        waitFor("the logout", new Callable<Boolean>() {
            public Boolean call() {
                return !SessionManager.isSessionValid() && "You are logged out.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the switch, the API, login and website URLs all point at the test servers.
        assertEquals("http://api-test.example/api/v1", ServerConfig.getLiveShareUrl(mApp));
        assertEquals("https://login-test.example", ServerConfig.getAuthServerUrl(mApp));
        assertEquals("http://site-test.web.example", ServerConfig.getWebsiteUrl(mApp));
    }
}
