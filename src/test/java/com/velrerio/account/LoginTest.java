/*
 * Drives the login screen end to end against the account server that http() reaches: each test
 * makes a fresh e-mail or phone user remotely, types credentials or taps the Facebook button, then
 * checks the next screen, the SessionManager state and the profile the server holds. Failures are
 * checked two ways. Server replies are awaited with waitFor, while the screen's own empty-field
 * checks are read right after the tap. One test feeds a raw auth reply straight to the parser
 * instead of going through a screen.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.ReflectiveDataParser;
import com.velrerio.network.Schema;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.XMLBridgeContentHandler;
import org.junit.Test;

/** Log in with e-mail or phone and password, and with Facebook. */
public class LoginTest extends AccountHost {
    @Test
    public void logInWithEmail() {
        String email = newEmail();
        // remoteUser returns the new user's id, which the session's userid must match after login.
        long id = remoteUser("Ann", "Lee", email, "secret1");
        Activity streams = logInToMyStreams(email, "secret1");
        assertEquals(PrivateEventListActivity.class, streams.getClass());
        assertTrue(SessionManager.isSessionValid());
        assertEquals(id, SessionManager.getAuthUser().userid);
        // The first entry of the loaded profile must carry the first name set on the server, so
        // the profile was fetched as part of logging in.
        assertEquals("Ann", SessionManager.getUserProfile().userlist[0].first_name);
    }

    @Test
    public void anAuthReplyWithANullIsRead() throws Exception {
        // The parser is built for InternalSessionObject, and the JSON reaches its content handler
        // through XMLBridgeContentHandler.
        ReflectiveDataParser parser = new ReflectiveDataParser(Schema.InternalSessionObject.class, "");
        new JSONParser().parse("{\"error\":null,\"access_token\":\"abc\"}",
                new XMLBridgeContentHandler(parser.getContentHandler()), false);
        // The null "error" value comes before the token, and the first parsed result must still
        // hold access_token "abc".
        assertEquals("abc", ((Schema.InternalSessionObject) parser.getResults().get(0)).access_token);
    }

    @Test
    public void logInWithPhone() {
        String phone = newPhone();
        // %2B1 is the URL-encoded "+1" prefix; the account is stored with it, while the login
        // below types the bare number.
        http("POST", "https://login.example/create_user?firstname=Bo&lastname=Ng&password=secret1&phone=%2B1" + phone, null);
        Activity streams = logInToMyStreams(phone, "secret1");
        assertEquals(PrivateEventListActivity.class, streams.getClass());
        assertEquals("Bo", SessionManager.getUserProfile().userlist[0].first_name);
    }

    @Test
    public void logInWithFacebook() {
        Activity login = loginScreen();
        click(login, R.id.LoginWithFacebookButton);
        waitForFinish(login);
        returnResult(login, mWelcome);
        assertEquals(PrivateEventListActivity.class, next().getClass());
        assertEquals(SessionManager.SESSIONTYPE_FACEBOOK, SessionManager.getSessionType());
        // The token the Facebook flow kept in the "facebook-account" preferences must show up on
        // the server profile as a facebook-type identifier, which proves the link reached the
        // server.
        String fbToken = login.getSharedPreferences("facebook-account", 0).getString("account_token", null);
        String me = profileOnServer();
        assertTrue(me, me.contains("<identifier>" + fbToken + "</identifier><type>facebook</type>"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        final Activity login = loginScreen();
        type(login, R.id.LoginID, email);
        type(login, R.id.LoginPassword, "wrong-pw");
        click(login, R.id.LoginButton);
        // The server's reply arrives asynchronously, so wait for the error text to fill instead of
        // reading it at once.
        waitFor("an error", () -> errorText(login).length() > 0);
        // This message comes from the server reply, not from a string resource.
        assertEquals("The e-mail address or password is incorrect.", errorText(login));
        assertFalse(SessionManager.isSessionValid());
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        Activity login = loginScreen();
        // With both fields empty, the missing ID is reported first. Once an ID is typed, the
        // password is reported next. Both checks answer at once, so no wait is needed.
        click(login, R.id.LoginButton);
        assertEquals(login.getString(R.string.error_required_emailorphone), errorText(login));
        type(login, R.id.LoginID, newEmail());
        click(login, R.id.LoginButton);
        assertEquals(login.getString(R.string.error_required_password), errorText(login));
        assertFalse(login.isFinishing());
    }

    private static String errorText(Activity login) {
        return ((TextView) login.findViewById(R.id.LoginErrorDescription)).getText().toString();
    }
}
