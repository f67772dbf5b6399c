/*
 * Covers three ways to log out of a logged-in account: the My Account button, the options menu and
 * the settings dialog. One shared assertion checks each of them. The session is captured before
 * logging out because its user id and session id are needed afterwards to find the logout request
 * in the server log.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.velrerio.activity.SplashActivity;
import com.velrerio.activity.WelcomeActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Log out from My Account, the options menu and the settings dialog. */
public class LogoutTest extends AccountHost {
    @Test
    public void logOutFromMyAccount() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity account = myAccount(email, "secret1");
        Schema.AuthUser session = SessionManager.getAuthUser();
        click(account, R.id.profile_logout_button);
        assertLoggedOut(session);
    }

    @Test
    public void logOutFromTheOptionsMenu() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity streams = logInToMyStreams(email, "secret1");
        Schema.AuthUser session = SessionManager.getAuthUser();
        // menu() builds the menu through the activity's own create and prepare callbacks, so the
        // item and title found here are the ones a user would see.
        MenuItem logout = menu(streams).findItem(R.id.menuitem_logout);
        assertEquals(streams.getString(R.string.menuitems_logout), logout.getTitle());
        streams.onOptionsItemSelected(logout);
        assertLoggedOut(session);
    }

    @Test
    public void logOutFromTheSettingsDialog() {
        // A debug build: its settings dialog offers the server choice, and choosing logs out.
        App.DEBUG = true;
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity streams = logInToMyStreams(email, "secret1");
        Schema.AuthUser session = SessionManager.getAuthUser();
        streams.onOptionsItemSelected(menu(streams).findItem(R.id.menuitem_settings));
        click(next(), R.id.radioProduction);
        assertLoggedOut(session);
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create because it can change items for the current state; skipping it
        // could leave titles out of date.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The session is gone on the device and the server, and the app is back at Welcome. */
    private void assertLoggedOut(Schema.AuthUser session) {
        // Logout finishes asynchronously, so the toast is awaited first and the checks below rely
        // on it having completed.
        waitFor("the logged-out toast", () -> mApp.getString(R.string.logged_out).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SessionManager.SESSIONTYPE_NONE, SessionManager.getSessionType());
        // The session preferences file must be left with no keys at all.
        assertTrue(mApp.getSharedPreferences("liveshare-session", 0).getAll().isEmpty());
        // The request is matched by user id and session id. The '&' after the session id stops it
        // from matching a longer id that begins with the same digits, and " -> 200 " requires that
        // the server answered with success.
        assertTrue(serverLog().stream().anyMatch(line -> line.startsWith("GET api.example/api/v1/Logout?userid=" + session.userid)
                && line.contains("&authsessionid=" + session.sessionid + "&") && line.contains(" -> 200 ")));
        // The activities must have started in this order: Splash first, then Welcome.
        assertEquals(SplashActivity.class, next().getClass());
        assertEquals(WelcomeActivity.class, next().getClass());
    }
}
