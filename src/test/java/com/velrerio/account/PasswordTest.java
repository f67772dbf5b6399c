/*
 * Tests the forgot-password and change-password screens against the account server. Reset and
 * confirmation messages are read through mailTo, and a test follows the mailed link to act on it.
 * The result of a password change is checked by asking the auth server for a token directly with
 * authToken, which gives null for refused credentials. Both screens are reached by tapping on
 * their parent screen and taking the next started activity. Some tests cut the server off after
 * the screen is open, so only the request under test fails.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forgot password and change password. */
public class PasswordTest extends AccountHost {
    @Test
    public void forgotPasswordMailsAResetLink() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity login = loginScreen();
        Activity forgot = forgotScreen(login);
        type(forgot, R.id.ForgotPassword_emailOrPhoneField, email);
        click(forgot, R.id.SendInstructionsButton);
        waitForFinish(forgot);
        // The toast is the resource text and the address, joined by one space.
        assertEquals(forgot.getString(R.string.forgotpassword_sent_to_toast) + " " + email, ShadowToast.getTextOfLatestToast());

        String mail = mailTo(email);
        assertTrue(mail, mail.startsWith("Reset your password: https://login.example/reset_password?code="));
        // The new password is appended to the mailed link and the result is posted to the server.
        http("POST", mail.substring(mail.indexOf("https:")) + "newpass1", null);
        // The login screen still sits under the finished forgot screen, so it is used to log in
        // with the new password.
        type(login, R.id.LoginID, email);
        type(login, R.id.LoginPassword, "newpass1");
        click(login, R.id.LoginButton);
        waitFor("a valid session", () -> SessionManager.isSessionValid());
    }

    @Test
    public void forgotPasswordByPhone() {
        String phone = newPhone();
        http("POST", "https://login.example/create_user?firstname=Bo&lastname=Ng&password=secret1&phone=%2B1" + phone, null);
        Activity forgot = forgotScreen(loginScreen());
        type(forgot, R.id.ForgotPassword_emailOrPhoneField, phone);
        click(forgot, R.id.SendInstructionsButton);
        waitForFinish(forgot);
        // For a phone account, the reset is read as a mail addressed to the +1 number.
        assertTrue(mailTo("+1" + phone).startsWith("Reset your password: "));
    }

    @Test
    public void forgotPasswordAsksForTheField() {
        Activity forgot = forgotScreen(loginScreen());
        click(forgot, R.id.SendInstructionsButton);
        // The empty field is caught on the screen before any request is made, so the error is read
        // without waiting.
        assertEquals(forgot.getString(R.string.error_required_emailorphone),
                ((TextView) forgot.findViewById(R.id.ForgotPassword_Error)).getText().toString());
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void changePassword() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity change = changeScreen(email, "secret1");
        fillAndChange(change, "secret1", "secret2", "secret2");
        waitForFinish(change);
        assertEquals(change.getString(R.string.changepw_succeeded), ShadowToast.getTextOfLatestToast());
        // The old password must now be refused and the new one accepted.
        assertNull(authToken(email, "secret1"));
        assertNotNull(authToken(email, "secret2"));
    }

    @Test
    public void changePasswordChecks() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity change = changeScreen(email, "secret1");
        // A wrong old password is refused by the server, so the toast is awaited. The mismatch and
        // the too-short password below are caught on the screen, so their toasts are read at once.
        fillAndChange(change, "wrong1", "secret2", "secret2");
        waitFor("the failure", () -> change.getString(R.string.changepw_failed).equals(ShadowToast.getTextOfLatestToast()));
        fillAndChange(change, "secret1", "secret2", "secret3");
        assertEquals(change.getString(R.string.changepw_matchpw), ShadowToast.getTextOfLatestToast());
        fillAndChange(change, "secret1", "abc", "abc");
        assertEquals(change.getString(R.string.changepw_minlength), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        // None of the failed attempts may have changed the password.
        assertNotNull(authToken(email, "secret1"));
    }

    @Test
    public void changePasswordFailsWithoutTheServer() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity change = changeScreen(email, "secret1");
        // The server is cut off only after the screen has opened, because reaching it needed a
        // login.
        authServerUnreachable();
        fillAndChange(change, "secret1", "secret2", "secret2");
        waitFor("the failure", () -> change.getString(R.string.changepw_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
    }

    @Test
    public void forgotPasswordFailsWithoutTheServer() {
        final Activity forgot = forgotScreen(loginScreen());
        authServerUnreachable();
        type(forgot, R.id.ForgotPassword_emailOrPhoneField, newEmail());
        click(forgot, R.id.SendInstructionsButton);
        // Without the server, the forgot screen shows its unknown-error text in the error field,
        // not in a toast.
        waitFor("the error", () -> forgot.getString(R.string.forgotpassword_unknownerror_emailorphone).equals(
                ((TextView) forgot.findViewById(R.id.ForgotPassword_Error)).getText().toString()));
        assertFalse(forgot.isFinishing());
    }

    private Activity changeScreen(String email, String password) {
        click(myAccount(email, password), R.id.signup_changepassword);
        return next();
    }

    private static void fillAndChange(Activity change, String old, String password, String again) {
        type(change, R.id.changepw_oldpw, old);
        type(change, R.id.changepw_newpw, password);
        type(change, R.id.changepw_again, again);
        click(change, R.id.changepw_change);
    }

    /** The auth server's token for this e-mail and password, or null when it refuses them. */
    private static String authToken(String email, String password) {
        // Both values pass through enc so that characters such as '@' and '+' survive in the
        // query.
        return field(http("POST", "https://login.example/auth?x_provider=email&identifier=" + enc(email) + "&password="
                + enc(password), null), "access_token");
    }

    private Activity forgotScreen(Activity login) {
        click(login, R.id.LoginForgotPasswordLink);
        return next();
    }
}
