/*
 * Tests the update check run by UpdateService. Each test resets the service's static
 * first-instance flag. It then takes the service start that App recorded, creates the service with
 * Robolectric and waits until the service stops itself, which marks the check as done. An older
 * build number in the manifest's meta-data must yield one notification, whose content intent opens
 * UpdateActivity. That screen's alert either opens the update link in a browser intent or
 * dismisses with a reminder toast. The manifest's own build must yield no notification.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.velrerio.AppHost;
import com.velrerio.activity.UpdateActivity;
import com.velrerio.activity.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Update check: the service App starts asks the update server with the manifest's build. */
public class UpdateTest extends AppHost {
    @Before
    public void newProcess() {
        // Static, so it keeps its value between tests in the JVM; setting it true makes the
        // service act as the first instance again.
        ReflectionHelpers.setStaticField(UpdateService.class, "sFirstInstance", true);
    }

    /** Runs the update service App.onCreate started, as Android would, until it stops itself. */
    private NotificationManager checkForUpdate() {
        // Only create is called; the check must run from there and end with stopSelf, which the
        // wait polls for.
        final Service service = Robolectric.buildService(UpdateService.class, shadowOf(mApp).getNextStartedService())
                .create().get();
        waitFor("the update check", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private UpdateActivity openFromNotification(Notification notification) {
        // The notification's PendingIntent is unwrapped to its saved intent and started directly,
        // as a tap would.
        UpdateActivity screen = start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("A LiveShare update is available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return screen;
    }

    @Test
    public void olderBuildGetsNotificationWhoseScreenOpensTheUpdateLink() {
        // The build number is read from the meta-data of the service entry whose name ends in
        // UpdateUtils. Writing 1 there makes the installed build older than the server's 100.
        for (ServiceInfo info : shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).services) {
            if (info.name.endsWith("UpdateUtils")) {
                info.metaData.putInt("build", 1);
            }
        }
        NotificationManager notifications = checkForUpdate();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        UpdateActivity screen = openFromNotification(notification);
        // The positive button must start a view intent for the update link and finish the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(screen.isFinishing());
        // Fetching the link from the server confirms that build 1, from the meta-data, was sent
        // with the check.
        assertTrue(http("GET", browser.getDataString(), null).contains("Build 100 of liveshare is available; you have build 1."));

        // The same notification is opened again, so its intent stays usable after the first screen
        // finished.
        screen = openFromNotification(notification);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please update LiveShare soon.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void latestBuildGetsNoNotification() {
        // With the manifest's build unchanged, the server reports nothing newer and no
        // notification is posted.
        NotificationManager notifications = checkForUpdate();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
