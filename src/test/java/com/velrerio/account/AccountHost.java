/*
 * Base for account tests, with helpers that drive the real screens by clicks and typing and then
 * wait on what they show. loginScreen keeps the Welcome activity so that logInToMyStreams can hand
 * Login's result back to it. Other helpers build one-colour JPEGs, answer the picture chooser with
 * a gallery result, and read the replacement server's log for requests and mail. One cuts off the
 * auth server until the @After restores its URL.
 */
package com.velrerio.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.velrerio.AppHost;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.ServerConfig;
import com.velrerio.core.shared.SessionManager;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The account screens' way in: Welcome, Login, and the result Login hands back to Welcome. */
public abstract class AccountHost extends AppHost {
    /**
     * Set by loginScreen; logInToMyStreams returns Login's result to it, so loginScreen must run
     * first.
     */
    protected Activity mWelcome;

    /** Starts the app and returns the Login screen opened from Welcome. */
    public Activity loginScreen() {
        launch();
        mWelcome = next();
        click(mWelcome, R.id.button_login);
        return next();
    }

    /** Logs in and opens My Account the user's way: My Streams, the profile button, the profile's settings. */
    public Activity myAccount(String emailOrPhone, String password) {
        Activity streams = logInToMyStreams(emailOrPhone, password);
        click(streams, R.id.button_myprofile);
        Activity profile = next();
        click(profile, R.id.profile_settings_button);
        Activity account = next();
        waitForProfile(account, null);
        return account;
    }

    /** Waits until My Account shows the profile in views other than the old ones (null: any). */
    public static void waitForProfile(final Activity account, final View old) {
        waitFor("My Account showing the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes only with the link row present, a first-name view other than old, and
                // non-empty identifier text. With old null, findViewById must find the first-name
                // view, since null != null is false.
                View row = account.findViewById(R.id.myaccount_linkfacebookrow);
                return row != null && account.findViewById(R.id.signup_firstname) != old
                        && text(row, R.id.identifier_state).length() > 0;
            }
        });
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A width x height JPEG picture of one colour. */
    public static byte[] jpeg(int width, int height, int rgb) {
        // rgb is a 0xRRGGBB value; the image has no alpha channel.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // JPEG coding is lossy, so decoded pixels may differ slightly from rgb.
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause; the test fails with the cause.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** Picks the picture from the gallery through the screen's picture chooser (button), as the user does. */
    public static void pickPicture(Activity activity, int button, Uri picture) {
        // Captured before the click, so the wait below ends only once a different dialog is the
        // latest.
        final Dialog before = ShadowAlertDialog.getLatestDialog();
        click(activity, button);
        waitFor("the picture chooser", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestDialog() != before;
            }
        });
        // Clicking item 1, the second entry, must start an activity for result. That intent is
        // answered with RESULT_OK and the picture's URI as data, as a gallery would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** What the replacement server did so far: every request with its reply, and the mail it sent. */
    public static List<String> serverLog() {
        try {
            // A relative path, so it resolves against the working directory. Each call rereads the
            // whole file.
            return Files.readAllLines(Paths.get("target/server/server.log"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The last mail or text the replacement server sent to this address: its outbox is its log. */
    public static String mailTo(final String address) {
        final String[] mail = new String[1];
        waitFor("mail to " + address, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : serverLog()) {
                    if (line.startsWith("MAIL to " + address + ": ")) {
                        mail[0] = line.substring(line.indexOf(": ") + 2);
                    }
                }
                return mail[0] != null;
            }
        });
        return mail[0];
    }

    /** The logged-in user's profile as the auth server has it (users/me). */
    public static String profileOnServer() {
        // Uses the current session's token, so the profile read is the logged-in user's.
        return http("GET", "https://login.example/users/me?format=xml&oauth_token=" + SessionManager.getToken(), null);
    }

    /** The auth server out of the phone's reach, as with no network, until the test ends. */
    public void authServerUnreachable() {
        // The getter runs before the field is overwritten; authServerInReach restores the URLs
        // after the test.
        ServerConfig.getAuthServerUrl(mApp);
        ReflectionHelpers.setStaticField(ServerConfig.class, "mAuthServerUrl", "https://login.example:1");
    }

    @After
    public void authServerInReach() {
        ServerConfig.resetServerUrls();
    }

    /** A 10-digit phone number no other test uses. */
    public static String newPhone() {
        // For a non-negative nanoTime, the remainder is 0 to 6,999,999,999, so results run from
        // 2,000,000,000 to 8,999,999,999. That is always ten digits, starting with 2 to 8. Two
        // calls collide only if their nanoTime values are equal modulo seven billion.
        return String.valueOf(2000000000L + System.nanoTime() % 7000000000L);
    }

    /** Hands a closed screen's result to the screen that started it, as Android does. */
    public static void returnResult(Activity from, Activity to) {
        // The closed screen's own start intent serves as the request; result code and data are
        // whatever it set before finishing.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    public static void waitForFinish(final Activity activity) {
        waitFor(activity.getLocalClassName() + " closing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Logs in on the Login screen and follows Welcome on to My Streams. */
    public Activity logInToMyStreams(String emailOrPhone, String password) {
        Activity login = loginScreen();
        type(login, R.id.LoginID, emailOrPhone);
        type(login, R.id.LoginPassword, password);
        click(login, R.id.LoginButton);
        // Login's result exists only once it finishes, so this wait must come before returnResult
        // reads it.
        waitForFinish(login);
        returnResult(login, mWelcome);
        // The screen started after Welcome received Login's result.
        Activity streams = next();
        // What the first run also opened (its invite page, Sign up over Login) is left behind.
        shadowOf(mApp).clearNextStartedActivities();
        return streams;
    }
}
