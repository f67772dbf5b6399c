/*
 * Checks what the Welcome screen of a new install does. On first run it opens the invite page in a
 * browser and finishes. Its log-in path leads to Login, and its share-photos button opens My
 * Streams with the picture chooser showing.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.velrerio.activity.LoginActivity;
import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.app.liveshare.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Welcome screen of a new install. */
public class WelcomeTest extends AccountHost {
    @Test
    public void firstRunOpensTheInvitePage() {
        launch();
        Intent intent;
        // Started intents are skipped until the first with ACTION_MAIN, which is then started as
        // the Welcome screen.
        do {
            intent = shadowOf(mApp).getNextStartedActivity();
        } while (!Intent.ACTION_MAIN.equals(intent.getAction()));
        Activity welcome = start(intent);
        // The first activity Welcome starts must be a browser view of the invite page.
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example/mobile/invitecookies", browser.getDataString());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void logInOpensLogin() {
        assertEquals(LoginActivity.class, loginScreen().getClass());
    }

    @Test
    public void sharePhotosOpensMyStreamsWithThePictureChooser() {
        launch();
        click(next(), R.id.sharephotos);
        assertEquals(PrivateEventListActivity.class, next().getClass());
        waitFor("the picture chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        // Item 1 of the chooser's list is the option for an existing picture.
        assertEquals("Pick Existing", chooser.getListView().getAdapter().getItem(1));
    }
}
