/*
 * Registers three fake share targets with the Robolectric package manager, uploads one photo to a
 * shared stream, and drives the fullscreen menu's share popup by tapping at computed coordinates.
 * After each tap the test polls the started-activity queue for the chosen target's package. The
 * text target gets an ACTION_SEND link built from the event and media ids. The mail target gets a
 * PNG Uri under the MediaStore authority. The remaining target shows a posted-photo toast instead
 * of starting a screen.
 */
package com.velrerio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.velrerio.media.PopupMenu;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Share a photo fullscreen: the device's share targets, a chosen one, Mail with the photo, and the Facebook feed dialog. */
public class ShareTest extends Photos {
    /** An app on the device that takes shared text. */
    private void shareTarget(String label, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // The resolve info is tied to an ACTION_SEND intent of type text/plain, so the app lists
        // it only if it queries that same action and type.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Taps the share entry and the target at row k of the options it lists; returns the listed options. */
    private static PopupMenu.Option[] share(Activity gallery, int k) {
        tapMenu(gallery, 0);
        PopupMenu popup = fullscreenMenu(gallery).getPopup();
        PopupMenu.Option[] options = popup.getOptions();
        // Taps the popup's horizontal centre and the middle of row k, taking every row to be the
        // same height; with a 300-pixel popup and 3 options, k = 2 lands at y + 2.5 * 100 = y +
        // 250.
        tap(gallery, popup.getX() + popup.getWidth() / 2, popup.getY() + (k + 0.5f) * popup.getHeight() / options.length);
        return options;
    }

    /** Waits for the app the share starts in the given package; returns the intent it got. */
    private Intent startedIn(final String pkg) {
        final Intent[] sent = new Intent[1];
        waitFor(pkg, new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes each start it returns, so starts in other
                // packages are dropped while polling, and the one that matched is what the method
                // returns.
                sent[0] = shadowOf(mApp).getNextStartedActivity();
                return sent[0] != null && sent[0].getComponent() != null && sent[0].getComponent().getPackageName().equals(pkg);
            }
        });
        return sent[0];
    }

    @Test
    public void shareTargetsGetTheLinkAndFacebookTheFeedDialog() {
        shareTarget("Messaging", "org.example.sms");
        shareTarget("Facebook", "org.example.facebook");
        shareTarget("Gmail", "org.example.mail");
        String name = "Share " + System.nanoTime();
        long event = sharedStream(name, 1);
        long media = upload(mOwner, event);
        Activity gallery = openStream(name);
        waitForSlots(gallery, 1);
        fullscreenMenu(gallery);

        PopupMenu.Option[] options = share(gallery, 0);
        assertEquals(3, options.length);
        assertEquals("Messaging", options[0].title);
        assertEquals("Facebook", options[1].title);
        Intent sent = startedIn("org.example.sms");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The link must carry the event id, then the media id, followed by a dot.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.photostream.example/stream/" + event + "/" + media + "."));

        // Mail gets the photo itself, put in the phone's MediaStore.
        share(gallery, 2);
        // Row 2 is the third listed target, which is expected to receive the photo itself rather
        // than a link.
        sent = startedIn("org.example.mail");
        assertEquals("image/png", sent.getType());
        assertEquals(MediaStore.AUTHORITY, ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Row 1 is the second listed target, whose share ends in a toast, so success is checked by
        // waiting for that text rather than for a started activity.
        share(gallery, 1);
        waitForToast("Photo posted to your Facebook wall.");
    }
}
