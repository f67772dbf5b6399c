/*
 * Tests behaviour that every screen shares. The options menu is driven the way the Menu key drives
 * it: create, prepare, then select. The login hand-off is checked by reading the worker thread's
 * stack. When a worker task needs a session, it waits inside App.doLogin while the prompt and the
 * login screen are shown, and it may go on only after that screen is destroyed. The image decoder
 * gets a stub that blocks on semaphores, so the test controls when each decode ends. PollManager's
 * suspend flag is checked by counting runs.
 */
package com.velrerio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.velrerio.AppHost;
import com.velrerio.activity.LoginActivity;
import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.activity.SearchStreamActivity;
import com.velrerio.activity.SettingsDialogActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AsyncImageDecoder;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PollManager;
import com.velrerio.core.shared.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app-wide options menu, the login that a worker thread waits for, and the image decoder and
 * poll thread every screen uses.
 */
public class AppTest extends AppHost {
    /** Opens the options menu as the Menu key does (create, prepare) and taps the item. */
    private Intent tapMenuItem(Activity activity, int id, String title) {
        // MenuBuilder is the platform's own menu class, so the panel callbacks get the kind of
        // menu they normally receive.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        // Prepare updates items to the current state; for example, once the session is gone the
        // logout item reads "Log in".
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // Search, settings and logout must be the only items, whether or not a session exists.
        assertEquals(3, menu.size());
        assertEquals(title, menu.findItem(id).getTitle().toString());
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
        // Queued main-thread work is run so the activity the item starts is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void menuSearchesOpensSettingsAndLogsOutThenIn() {
        String email = newEmail();
        remoteUser("Meg", "Ray", email, "secret1");
        // Logging in before launch makes the app open straight into My Streams.
        logIn(email, "secret1");
        launch();
        final Activity streams = next();
        assertEquals(PrivateEventListActivity.class, streams.getClass());

        assertEquals(SearchStreamActivity.class.getName(),
                tapMenuItem(streams, R.id.menuitem_search, "Search").getComponent().getClassName());
        assertEquals(SettingsDialogActivity.class.getName(),
                tapMenuItem(streams, R.id.menuitem_settings, "Settings").getComponent().getClassName());
        // After logout, the same item id is retitled "Log in" and opens LoginActivity.
        tapMenuItem(streams, R.id.menuitem_logout, "Log out");
        waitFor("the logged-out toast", new Callable<Boolean>() {
            public Boolean call() {
                return "You are logged out.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(SessionManager.isSessionValid());
        assertEquals(LoginActivity.class.getName(),
                tapMenuItem(streams, R.id.menuitem_logout, "Log in").getComponent().getClassName());
    }

    /** My Streams without a session: from Welcome's camera button. */
    private Activity streamsWithoutSession() {
        launch();
        Activity welcome = next();
        click(welcome, R.id.sharephotos);
        Activity streams = next();
        assertEquals(PrivateEventListActivity.class, streams.getClass());
        return streams;
    }

    /** Taps the profile button, whose worker thread must log in first; returns the login prompt. */
    private AlertDialog tapProfileAndWaitForPrompt(Activity streams) {
        // The current latest dialog is kept so the wait can tell when a new one appears.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(streams, R.id.button_myprofile);
        waitFor("the login prompt", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to log in to do that.", shadowOf(prompt).getMessage().toString());
        // The worker must already be waiting in doLogin while the prompt is showing.
        assertTrue("worker waits in doLogin", workerInDoLogin());
        return prompt;
    }

    private static boolean workerInDoLogin() {
        // The worker looper's thread stack is read at this moment, and any App.doLogin frame on it
        // counts.
        for (StackTraceElement e : Core.getWorkerThreadHandler().getLooper().getThread().getStackTrace()) {
            if (e.getClassName().equals(App.class.getName()) && e.getMethodName().equals("doLogin")) {
                return true;
            }
        }
        return false;
    }

    private static void waitForWorkerToGoOn() {
        waitFor("the worker to leave doLogin", new Callable<Boolean>() {
            public Boolean call() {
                return !workerInDoLogin();
            }
        });
    }

    @Test
    public void workerWaitsUntilTheLoginScreenCloses() {
        String email = newEmail();
        remoteUser("Zoe", "Park", email, "secret1");
        Activity streams = streamsWithoutSession();
        // Earlier activities are cleared so that next() returns only what this tap starts.
        shadowOf(mApp).clearNextStartedActivities();
        tapProfileAndWaitForPrompt(streams).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity login = next();
        assertEquals(LoginActivity.class, login.getClass());
        shadowOf(mApp).clearNextStartedActivities(); // the first-run sign-up offer
        type(login, R.id.LoginID, email);
        type(login, R.id.LoginPassword, "secret1");
        click(login, R.id.LoginButton);
        waitFor("the login screen to finish", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // The login screen is finishing but not yet destroyed, so the worker must still wait and
        // nothing new may have started. Only destroyFinished() lets the worker open the profile.
        assertTrue("worker still waits while the screen is open", workerInDoLogin());
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        destroyFinished();
        Activity profile = next();
        assertEquals(ProfileActivity.class, profile.getClass());
        // The profile shows the name of the user who just logged in.
        assertEquals("Zoe Park", ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());
    }

    @Test
    public void decliningOrCancellingLetsTheWorkerGoOnWithoutASession() {
        Activity streams = streamsWithoutSession();
        shadowOf(mApp).clearNextStartedActivities();
        // Declining the prompt lets the worker go on and start nothing.
        tapProfileAndWaitForPrompt(streams).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForWorkerToGoOn();
        assertNull(shadowOf(mApp).peekNextStartedActivity());

        tapProfileAndWaitForPrompt(streams).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = next();
        shadowOf(mApp).clearNextStartedActivities(); // the first-run sign-up offer
        // Cancelling finishes Login at once, but the worker waits until the screen is destroyed.
        click(login, R.id.CancelButton);
        assertTrue(login.isFinishing());
        assertTrue("worker still waits while the screen is open", workerInDoLogin());
        destroyFinished();
        waitForWorkerToGoOn();
        // The main looper is idled so anything the worker posted would be recorded before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        assertFalse(SessionManager.isSessionValid());
    }

    private static Bitmap shown(ImageView view) {
        // Returns null when the view holds no BitmapDrawable, such as before any decode.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void decodedImagesReachTheirViewsOnlyWhileStillAskedFor() throws Exception {
        // Keys built from consecutive nanoTime values keep this test's keys distinct. Each key
        // maps to its own 4×3 bitmap, and bitmaps are compared by identity below.
        final long id = System.nanoTime();
        final Long a = id, b = id + 1, slow1 = id + 2, slow2 = id + 3;
        final HashMap<Object, Bitmap> bitmaps = new HashMap<Object, Bitmap>();
        for (Long key : new Long[] { a, b, slow1, slow2 }) {
            bitmaps.put(key, Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565));
        }
        final Semaphore entered = new Semaphore(0), release = new Semaphore(0);
        AsyncImageDecoder decoder = new AsyncImageDecoder(new AsyncImageDecoder.ImageDecoder() {
            public Bitmap decodeImage(Object key) {
                // Decoding a slow key signals entered and then blocks until release, so the test
                // can act while that decode is in progress.
                if (slow1.equals(key) || slow2.equals(key)) {
                    entered.release();
                    release.acquireUninterruptibly();
                }
                return bitmaps.get(key);
            }
        });
        // A view not laid out yet gets its picture, and the listener hears of it.
        final ImageView fresh = new ImageView(mApp), v = new ImageView(mApp), r = new ImageView(mApp), w = new ImageView(mApp);
        final boolean[] decoded = new boolean[1];
        decoder.decodeImage(fresh, a, new AsyncImageDecoder.ImageDecodeListener() {
            public void onDecoded(ImageView view) {
                decoded[0] = true;
            }

            public void onDecodeAborted(ImageView view) {
            }
        }, false, false);
        waitFor("the picture on the new view", () -> shown(fresh) == bitmaps.get(a) && decoded[0]);

        // A view asked again while its first picture decodes keeps the newer one, and a view whose
        // request was removed while it decoded gets nothing.
        decoder.decodeImage(v, slow1, null, false, false);
        // Waits until slow1 is actually being decoded for v.
        assertTrue(entered.tryAcquire(30, TimeUnit.SECONDS));
        // The a bitmap was decoded earlier, so v shows it at once; slow1, still blocked, must not
        // replace it later.
        decoder.decodeImage(v, a, null, false, false);
        assertEquals(bitmaps.get(a), shown(v));
        // Releasing slow1 lets slow2 enter its decode for r. The request for r is removed while
        // that decode is blocked.
        decoder.decodeImage(r, slow2, null, false, false);
        release.release();
        assertTrue(entered.tryAcquire(30, TimeUnit.SECONDS));
        decoder.removePendingDecode(r);
        // w is asked for after r's removal. Its picture arriving marks the point by which the slow
        // decodes were let go.
        decoder.decodeImage(w, b, null, false, false);
        release.release();
        waitFor("the last picture", () -> shown(w) == bitmaps.get(b));
        assertEquals(bitmaps.get(a), shown(v));
        // v kept its newer picture, and r, whose request was removed, got nothing.
        assertNull(r.getDrawable());
    }

    @Test
    public void suspendedPollingRunsNothingUntilResumed() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // A unique group name makes the removal at the end affect only this runnable.
        String group = "test" + System.nanoTime();
        PollManager.addRunnable(new Runnable() {
            public void run() {
                runs.incrementAndGet();
            }
        }, 1000L, group, true);
        waitFor("the first poll", () -> runs.get() > 0);
        PollManager.setPollingSuspended(true);
        // A 500 ms wait lets a run already under way finish before the count is taken. Over the
        // next 2.5 s, which is more than two 1000 ms intervals, no run may add to it.
        Thread.sleep(500);
        int before = runs.get();
        Thread.sleep(2500);
        assertEquals(before, runs.get());
        PollManager.setPollingSuspended(false);
        waitFor("polling again", () -> runs.get() > before);
        // The runnable is removed so it stops polling after the test.
        PollManager.removeRunnableByGroup(group);
    }
}
