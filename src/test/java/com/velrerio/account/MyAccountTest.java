/*
 * Exercises the My Account screen against the account server. Each test logs a fresh user in,
 * edits the form or taps a row, then checks both the screen and the profile that profileOnServer()
 * returns. A save or an account change reloads the form, so save() and several tests keep the old
 * first-name view and pass it to waitForProfile before reading new values. row() finds an e-mail
 * or phone row by its shown text. An empty string picks the blank row that an add button creates.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerio.app.liveshare.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/** My Account: names, e-mail and phone accounts, confirmation, Facebook link and the picture. */
public class MyAccountTest extends AccountHost {
    @Test
    public void editNames() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity account = myAccount(email, "secret1");
        // The form opens with the name stored on the server.
        assertEquals("Ann", text(account, R.id.signup_firstname));
        type(account, R.id.signup_firstname, "Anna");
        type(account, R.id.signup_lastname, "Berg");
        save(account);
        assertEquals("Anna", text(account, R.id.signup_firstname));
        assertEquals("Berg", text(account, R.id.signup_lastname));
        // The server profile, not just the screen, must carry the new names.
        assertEquals("Anna", field(profileOnServer(), "first_name"));
        assertEquals("Berg", field(profileOnServer(), "last_name"));
    }

    @Test
    public void saveShowsWhileANameIsEditedAlsoAfterAReload() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        Activity account = myAccount(email, "secret1");
        // Typing "Leed" and then back to "Lee" leaves the last name unchanged, but the first name
        // did change, so save() still finds the button visible. After that save reloads the form,
        // the next edit must show the button again.
        type(account, R.id.signup_firstname, "Anna");
        type(account, R.id.signup_lastname, "Leed");
        type(account, R.id.signup_lastname, "Lee");
        save(account);
        type(account, R.id.signup_lastname, "Berg");
        save(account);
        assertEquals("Berg", field(profileOnServer(), "last_name"));
    }

    @Test
    public void editNamesFailsWithoutTheServer() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity account = myAccount(email, "secret1");
        type(account, R.id.signup_firstname, "Anna");
        // The server is cut off only after the form has loaded, so the earlier login stands and
        // only the save fails.
        authServerUnreachable();
        // A direct click is used instead of save(), because save() waits for a reloaded profile
        // that never comes here.
        click(account, R.id.signup_rightbutton);
        waitFor("the failure", () -> account.getString(R.string.signup_updatefailed).equals(ShadowToast.getTextOfLatestToast()));
        // The failed save must leave the name on the server unchanged.
        assertEquals("Ann", field(profileOnServer(), "first_name"));
    }

    @Test
    public void addEmailAndPhone() {
        String email = newEmail();
        String email2 = newEmail();
        String phone = newPhone();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity account = myAccount(email, "secret1");
        click(account, R.id.signup_addemail);
        ((EditText) row(account, "").findViewById(R.id.identifier_text_input)).setText(email2);
        click(account, R.id.signup_addphone);
        ((EditText) row(account, "").findViewById(R.id.identifier_text_input)).setText(phone);
        save(account);
        // The rows are awaited after the reload. The phone is shown with the +1 prefix even though
        // it was typed without it.
        waitFor("both new accounts shown", () -> row(account, email2) != null && row(account, "+1" + phone) != null);
        assertEquals(account.getString(R.string.myaccount_unverified), text(row(account, "+1" + phone), R.id.identifier_state));
        String me = profileOnServer();
        assertTrue(me, me.contains("<identifier>" + email2 + "</identifier><type>email</type>"));
        assertTrue(me, me.contains("<identifier>+1" + phone + "</identifier><type>phone</type>"));
    }

    @Test
    public void addingAnotherUsersEmailShowsTheFailure() {
        String email = newEmail();
        final String taken = newEmail();
        remoteUser("Bob", "Ray", taken, "secret2");
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity account = myAccount(email, "secret1");
        click(account, R.id.signup_addemail);
        ((EditText) row(account, "").findViewById(R.id.identifier_text_input)).setText(taken);
        // A plain click is used instead of save(), since a refusal may not reload the profile. The
        // wait accepts either toast, so an unexpected success fails the assert below instead of
        // timing out.
        account.findViewById(R.id.signup_rightbutton).performClick();
        final String updated = account.getString(R.string.signup_accountupdated);
        final String failed = account.getString(R.string.signup_updatefailed);
        waitFor("the toast", () -> updated.equals(ShadowToast.getTextOfLatestToast())
                || failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(profileOnServer().contains(taken));
    }

    @Test
    public void sendConfirmation() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity account = myAccount(email, "secret1");
        // The mail from sign-up is kept so the later read can prove that a new confirmation mail
        // arrived.
        String signUpMail = mailTo(email);
        row(account, email).findViewById(R.id.identifier_verifyarea).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.myaccount_verifymessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> account.getString(R.string.myaccount_emailsent).equals(ShadowToast.getTextOfLatestToast()));
        String mail = mailTo(email);
        assertFalse(mail.equals(signUpMail));
        // The link runs from "https:" to the end of the mail, and following it is what confirms
        // the address.
        http("GET", mail.substring(mail.indexOf("https:")), null);
        // The server must now list the address with the state "confirmed".
        assertTrue(profileOnServer().contains("<identifier>" + email + "</identifier><type>email</type><state>confirmed</state>"));
    }

    @Test
    public void removeAnAccount() {
        String email = newEmail();
        String phone = newPhone();
        // One create_user request makes a user with both an e-mail and a phone. The e-mail is
        // URL-encoded and the phone gets the encoded +1 prefix.
        http("POST", "https://login.example/create_user?firstname=Bo&lastname=Ng&password=secret1&email=" + enc(email)
                + "&phone=%2B1" + phone, null);
        final Activity account = myAccount(email, "secret1");
        // The current form view is kept so waitForProfile can tell when the screen has been
        // rebuilt from the reloaded profile.
        View old = account.findViewById(R.id.signup_firstname);
        row(account, "+1" + phone).findViewById(R.id.identifier_delete).performClick();
        waitForProfile(account, old);
        waitFor("the phone gone", () -> row(account, "+1" + phone) == null);
        assertNotNull(row(account, email));
        // Removing a row saves at once and shows the same "updated" toast as a save.
        assertEquals(account.getString(R.string.signup_accountupdated), ShadowToast.getTextOfLatestToast());
        assertFalse(profileOnServer().contains("+1" + phone));
    }

    @Test
    public void linkAndUnlinkFacebook() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity account = myAccount(email, "secret1");
        View old = account.findViewById(R.id.signup_firstname);
        // Linking reloads the profile. The label is awaited separately after that reload.
        click(account, R.id.myaccount_linkfacebookrow);
        waitForProfile(account, old);
        waitFor("Facebook linked", () -> account.getString(R.string.myaccount_facebooklinked).equals(
                text(account, R.id.myaccount_facebooktext)));
        assertTrue(profileOnServer().contains("<type>facebook</type>"));

        // The old view is taken again because the link's reload replaced the one kept earlier.
        waitFor("the unlink button", () -> account.findViewById(R.id.identifier_unlink_fb).getVisibility() == View.VISIBLE);
        old = account.findViewById(R.id.signup_firstname);
        account.findViewById(R.id.identifier_unlink_fb).performClick();
        waitForProfile(account, old);
        // After unlinking, the row offers linking again and the server lists no facebook
        // identifier.
        assertEquals(account.getString(R.string.myaccount_linkfacebook), text(account, R.id.myaccount_facebooktext));
        assertFalse(profileOnServer().contains("<type>facebook</type>"));
    }

    @Test
    public void changeThePicture() throws Exception {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity account = myAccount(email, "secret1");
        final ImageView image = (ImageView) account.findViewById(R.id.signup_profileimage);
        final Drawable placeholder = image.getDrawable();
        // An 80×60 single-colour JPEG is handed to the screen as if it were picked from the
        // gallery.
        pickPicture(account, R.id.signup_changeprofileimage, galleryPhoto(jpeg(80, 60, 0xcc3300)));
        waitFor("the toast", () -> account.getString(R.string.signup_profilepicupdated).equals(ShadowToast.getTextOfLatestToast()));
        // The view counts as updated once it no longer holds the same drawable object it had
        // before.
        waitFor("the new picture shown", () -> image.getDrawable() != placeholder);
        // The large picture URL listed on the server is downloaded. A width of 80 shows the
        // uploaded size was kept.
        BufferedImage picture = ImageIO.read(new URL(field(profileOnServer(), "profile_pic_url_large")));
        assertEquals(80, picture.getWidth());
        // The centre pixel (40, 30) is read. Its low 24 bits, taken as one number, must lie within
        // 0x080808 of the colour, because JPEG encoding does not keep exact values.
        assertEquals(0xcc3300, picture.getRGB(40, 30) & 0xffffff, 0x080808);
    }

    /** Saves the form and waits for the screen to show the profile again. */
    private static void save(Activity account) {
        View old = account.findViewById(R.id.signup_firstname);
        View button = account.findViewById(R.id.signup_rightbutton);
        // The save button must already be showing; a hidden button would mean the edit went
        // unnoticed.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The form is awaited before the toast, so callers get a rebuilt screen and a confirmed
        // save.
        waitForProfile(account, old);
        waitFor("the toast", () -> account.getString(R.string.signup_accountupdated).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The row of an e-mail or phone account shown with this text ("" for a new, empty entry). */
    private static View row(Activity account, String identifier) {
        ViewGroup table = (ViewGroup) account.findViewById(R.id.signup_userinfo_extended);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Editable rows use identifier_text_input and saved rows use identifier_text; a child
            // with neither is skipped.
            View text = row.findViewById(R.id.identifier_text_input);
            if (text == null) {
                text = row.findViewById(R.id.identifier_text);
            }
            if (text != null && ((TextView) text).getText().toString().equals(identifier)) {
                return row;
            }
        }
        // Returns null when no row matches, which tests use to wait for a row to appear or
        // disappear.
        return null;
    }
}
