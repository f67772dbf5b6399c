/*
 * Test that starts the app, optionally after a real login, then prints the landing activity and
 * its view tree. On the login path, the saved files are kept. App's and SessionManager's static
 * state is cleared by reflection, and onCreate runs again so the launch sees a restarted process.
 * print walks the decor view depth first and lists each visible view with an id, its class and,
 * for text views, its text.
 */
package com.velrerio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrerio.core.App;
import com.velrerio.core.shared.SessionManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The README's start example: starts the app and prints where it lands and what it shows. With
 * -Dlogin it first signs up on the replacement server and logs in through the app, so the start is
 * that of a logged-in install in a new process.
 */
public class StartApp extends AppHost {
    @Test
    public void start() {
        if (System.getProperty("login") != null) {
            String email = newEmail();
            remoteUser("Ann", "Lee", email, "secret1");
            final Activity login = logIn(email, "secret1");
            // The session is saved with its profile once the login screen finishes.
            waitFor("the login to finish", () -> login.isFinishing());
            closeActivities();
            // The next start is a new process: the app's static state goes, its saved files stay.
            ReflectionHelpers.<Map<?, ?>>getStaticField(App.class, "sGlobals").clear();
            // The object in the static field is emptied in place rather than replaced.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(SessionManager.class, "mSession"), "clear");
            mApp.onCreate();
        }
        launch();
        Activity screen = next();
        System.out.println("Landed on " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view's whole subtree is skipped, visible children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no id, or an id at or below this value, are not printed, but their children
        // still are.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the output is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
