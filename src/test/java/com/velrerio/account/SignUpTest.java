/*
 * Tests the sign-up screen that a first run opens over Login: filling the form, picking a gallery
 * picture, and checking the new account on the server. Checks made on the screen are read right
 * after a tap, while server replies are awaited. Repeated taps are counted in the server log,
 * where exactly one create_user request may appear. A picture picked before a failed attempt must
 * still be uploaded when a later attempt succeeds.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerio.activity.SignUpActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/** Sign up, with a profile picture picked from the gallery. */
public class SignUpTest extends AccountHost {
    @Test
    public void signUpWithAPictureFromTheGallery() throws Exception {
        final Activity signUp = signUpScreen();
        // A 64×48 single-colour JPEG is picked as if from the gallery.
        pickPicture(signUp, R.id.signup_changeprofileimage, galleryPhoto(jpeg(64, 48, 0x3366cc)));
        // The pick has taken effect once the view holds a BitmapDrawable.
        waitFor("the picture shown", () -> ((ImageView) signUp.findViewById(R.id.signup_profileimage)).getDrawable()
                instanceof BitmapDrawable);
        String email = newEmail();
        String phone = newPhone();
        fill(signUp, "Cy", "Dee", email, phone, "secret1");
        click(signUp, R.id.signup_rightbutton);
        waitForFinish(signUp);
        // A successful sign-up finishes the screen, leaves a valid session and asks the user to
        // verify the e-mail.
        assertEquals(signUp.getString(R.string.signup_checkemailtoverify), ShadowToast.getTextOfLatestToast());
        assertTrue(SessionManager.isSessionValid());

        String me = profileOnServer();
        assertEquals("Cy", field(me, "first_name"));
        assertEquals("Dee", field(me, "last_name"));
        assertTrue(me, me.contains("<identifier>" + email + "</identifier>"));
        assertTrue(me, me.contains("<identifier>+1" + phone + "</identifier>"));
        // The centre pixel (32, 24) of the 64×48 upload must lie within 0x080808 of the colour,
        // because JPEG encoding is lossy.
        BufferedImage picture = ImageIO.read(new URL(field(me, "profile_pic_url_large")));
        assertEquals(64, picture.getWidth());
        assertEquals(0x3366cc, picture.getRGB(32, 24) & 0xffffff, 0x080808);
    }

    @Test
    public void aSecondTapWhileSigningUpSendsNothing() {
        final Activity signUp = signUpScreen();
        final String email = newEmail();
        // An empty phone is allowed; only the e-mail is required.
        fill(signUp, "Cy", "Dee", email, "", "secret1");
        click(signUp, R.id.signup_rightbutton);
        // The second tap comes before the screen finishes, while the first request may still be in
        // flight.
        click(signUp, R.id.signup_rightbutton);
        waitForFinish(signUp);
        // Nothing signals that a second request did not come, so the wait lasts up to 2 seconds
        // and ends early only if a second create_user appears in the log.
        final long end = System.currentTimeMillis() + 2000;
        waitFor("the sign-up requests", () -> signUps(email) > 1 || System.currentTimeMillis() > end);
        assertEquals(1, signUps(email));
    }

    @Test
    public void thePictureIsUploadedWhenASecondTrySucceeds() throws Exception {
        String taken = newEmail();
        remoteUser("Ann", "Lee", taken, "secret1");
        final Activity signUp = signUpScreen();
        pickPicture(signUp, R.id.signup_changeprofileimage, galleryPhoto(jpeg(64, 48, 0x3366cc)));
        fill(signUp, "Cy", "Dee", taken, "", "secret1");
        click(signUp, R.id.signup_rightbutton);
        // The server rejects the address that is already taken, and the screen stays open with its
        // message.
        waitFor("an error", () -> errorText(signUp).length() > 0);
        // Only the e-mail changes; the picture from the first attempt is not picked again.
        fill(signUp, "Cy", "Dee", newEmail(), "", "secret1");
        click(signUp, R.id.signup_rightbutton);
        waitForFinish(signUp);
        BufferedImage picture = ImageIO.read(new URL(field(profileOnServer(), "profile_pic_url_large")));
        assertEquals(64, picture.getWidth());
    }

    @Test
    public void emailAlreadyUsedShowsTheServersMessage() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity signUp = signUpScreen();
        fill(signUp, "Ann", "Lee", email, "", "secret2");
        click(signUp, R.id.signup_rightbutton);
        waitFor("an error", () -> errorText(signUp).length() > 0);
        // This message comes from the server reply, not from a string resource.
        assertEquals("An account with this e-mail address already exists.", errorText(signUp));
        assertFalse(SessionManager.isSessionValid());
    }

    @Test
    public void theScreenChecksEmailPhoneAndPassword() {
        Activity signUp = signUpScreen();
        // Each case breaks one field. The missing e-mail, the phone "12345", the empty password
        // and the password "abc" are each reported at once by the screen, which then stays open.
        fill(signUp, "Ann", "Lee", "", "", "secret1");
        click(signUp, R.id.signup_rightbutton);
        assertEquals(signUp.getString(R.string.error_required_email), errorText(signUp));
        fill(signUp, "Ann", "Lee", newEmail(), "12345", "secret1");
        click(signUp, R.id.signup_rightbutton);
        assertEquals(signUp.getString(R.string.error_invalid_phone), errorText(signUp));
        fill(signUp, "Ann", "Lee", newEmail(), "", "");
        click(signUp, R.id.signup_rightbutton);
        assertEquals(signUp.getString(R.string.error_required_password), errorText(signUp));
        fill(signUp, "Ann", "Lee", newEmail(), "", "abc");
        click(signUp, R.id.signup_rightbutton);
        assertEquals(signUp.getString(R.string.error_invalid_password), errorText(signUp));
        assertFalse(signUp.isFinishing());
    }

    /** The sign-up screen a first run opens over Login. */
    private Activity signUpScreen() {
        // loginScreen() opens Login, and on a first run Login starts the sign-up screen, which
        // next() picks up.
        loginScreen();
        Activity signUp = next();
        assertEquals(SignUpActivity.class, signUp.getClass());
        return signUp;
    }

    private static void fill(Activity signUp, String first, String last, String email, String phone, String password) {
        type(signUp, R.id.signup_firstname, first);
        type(signUp, R.id.signup_lastname, last);
        type(signUp, R.id.signup_email, email);
        type(signUp, R.id.signup_phone, phone);
        type(signUp, R.id.signup_password, password);
    }

    /** The sign-up requests the server had for this address. */
    private static int signUps(String email) {
        int count = 0;
        for (String line : serverLog()) {
            // A line counts only if it is a create_user POST whose text contains the address in
            // its encoded form.
            count += line.startsWith("POST login.example/create_user?") && line.contains(enc(email)) ? 1 : 0;
        }
        return count;
    }

    private static String errorText(Activity signUp) {
        return ((TextView) signUp.findViewById(R.id.signup_errormessage)).getText().toString();
    }
}
