/*
 * Checks where a launch is routed. A fresh install goes to Welcome and a logged-in one to
 * PrivateEventListActivity, and the launch starts only one screen.
 */
package com.velrerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.activity.WelcomeActivity;

import org.junit.Test;

/** Launch routing: Splash sends a new install to Welcome and a logged-in one to My Streams. */
public class StartTest extends AppHost {
    @Test
    public void newInstallLandsOnWelcome() {
        launch();
        assertEquals(WelcomeActivity.class, next().getClass());
    }

    @Test
    public void launchOpensTheNextScreenOnce() {
        launch();
        // Reads started intents straight from the application shadow. The first names Welcome and
        // no second one follows.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void loggedInLandsOnMyStreams() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        // The login happens before launch, so the launch sees an existing session.
        logIn(email, "secret1");
        launch();
        assertEquals(PrivateEventListActivity.class, next().getClass());
    }
}
