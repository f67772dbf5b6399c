/*
 * Opens public streams by clicking a nearby photo's For Now thumbnail, then presses the camera
 * button, which must finish that screen with result code 4. The test hands that result back to My
 * Streams itself and waits for the chooser dialog titled "Choose source".
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.velrerio.activity.PublicEventListActivity;
import com.velrerio.app.liveshare.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Public streams reached from the For Now row; their camera button goes back to the picture chooser. */
public class PublicStreamsTest extends StreamHost {
    @Test
    public void forNowOpensPublicStreamsWhoseCameraReturnsToTheChooser() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        long nearby = upload(bob, newStream(bob, "Street fair " + System.nanoTime(), true));
        locate();
        logIn(email, "secret1");
        launch();
        Activity home = next();
        forNow(home, nearby).performClick();
        Activity streams = next();
        assertEquals(PublicEventListActivity.class, streams.getClass());
        click(streams, R.id.button_camera);
        assertTrue(streams.isFinishing());
        assertEquals(4, shadowOf(streams).getResultCode());
        // The result is handed to My Streams with receiveResult, using the same intent and code 4
        // that the finished screen set.
        shadowOf(home).receiveResult(streams.getIntent(), 4, null);
        // The dialog may appear only after the result is processed, so the test polls until the
        // latest dialog exists and is showing.
        waitFor("the picture chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose source", shadowOf(chooser).getTitle().toString());
    }
}
