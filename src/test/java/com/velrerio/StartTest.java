package com.velrerio;

import static org.junit.Assert.assertEquals;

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
    public void loggedInLandsOnMyStreams() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        logIn(email, "secret1");
        launch();
        assertEquals(PrivateEventListActivity.class, next().getClass());
    }
}
