/*
 * Drives invite links end to end against the replacement servers. A host user creates a stream and
 * sends an invitation, and the test follows the web link's redirects by hand to reach the app
 * link. It then opens that link through Splash. The first test checks the invitation-only session
 * shown on Welcome. The second checks that a logged-in user keeps their own identity and gets the
 * stream added to their home on the server.
 */
package com.velrerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.activity.StreamActivity;
import com.velrerio.activity.WelcomeActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** Invite links: the first-run link on Welcome, and a stream link with an invite token on My Streams. */
public class InviteTest extends AccountHost {
    @Test
    public void firstRunLinkGivesAnInvitationSession() throws Exception {
        long host = remoteUser("Hal", "Ode", newEmail(), "secret1");
        // The nanoTime suffix keeps stream names unique between tests and runs.
        String stream = field(api(host, "CreateEvent", "name=Picnic" + System.nanoTime(), null), "eventid");
        // The browser keeps the invitation in a cookie; the first run's invite page hands it to the app.
        String cookie = follow(invitation(host, stream), null).getHeaderField("Set-Cookie").split(";")[0];
        String link = follow("http://www.example/mobile/invitecookies", cookie).getHeaderField("Location");
        assertEquals("liveshare://fre?tokens=" + stream + "." + token(cookie), link);

        final Activity welcome = openLink(link);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        waitFor("the new invitation shown",
                () -> welcome.findViewById(R.id.welcome_newinvitations).getVisibility() == View.VISIBLE);
        assertEquals(SessionManager.SESSIONTYPE_INVITATION, SessionManager.getSessionType());
        assertTrue(SessionManager.isSessionValid(true));
        click(welcome, R.id.viewnewstream);
        assertEquals(PrivateEventListActivity.class, next().getClass());
        assertShowsStream(stream);
    }

    @Test
    public void streamLinkMergesTheInvitationIntoTheUser() throws Exception {
        long host = remoteUser("Hal", "Ode", newEmail(), "secret1");
        String stream = field(api(host, "CreateEvent", "name=Picnic" + System.nanoTime(), null), "eventid");
        String link = follow(invitation(host, stream), null).getHeaderField("Location");
        // The link is the assertion message, so a failure shows what came back.
        assertTrue(link, link.startsWith("liveshare://stream/" + stream + "?invite_token="));
        String email = newEmail();
        long me = remoteUser("Ann", "Lee", email, "secret1");
        logInToMyStreams(email, "secret1");

        // With a session present, the link lands on My Streams rather than Welcome.
        assertEquals(PrivateEventListActivity.class, openLink(link).getClass());
        assertShowsStream(stream);
        assertEquals(me, SessionManager.getAuthUser().userid);
        // The stream must also be in the user's home on the server, not only on screen.
        assertTrue(api(me, "GetHome", "userid=" + me, null).contains("<eventid>" + stream + "</eventid>"));
    }

    /** The web link in the text message the host's invitation makes. */
    private static String invitation(long host, String stream) {
        String sms = field(api(host, "SendEventInvitation", "eventid=" + stream + "&targetuserids=0&types=5&emails=", null),
                "sms_string");
        return sms.substring(sms.indexOf("http://"));
    }

    private static String token(String cookie) {
        // "inv=42.abc" gives "abc"; with no dot, indexOf gives -1 and the whole cookie comes back.
        return cookie.substring(cookie.indexOf('.') + 1);
    }

    /** Opens a web link as the browser does, without following where it leads. */
    private static HttpURLConnection follow(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header shows the next hop itself.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // getResponseCode sends the request, and any status other than 302 fails the test.
        assertEquals(302, c.getResponseCode());
        return c;
    }

    /** Android opens the app's link through Splash; returns the screen Splash hands the link to. */
    private Activity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The component is resolved from the manifest's filters, so the start is explicit, as
        // Android's handling of the link would be.
        view.setComponent(view.resolveActivity(mApp.getPackageManager()));
        start(view);
        Intent intent;
        // Skips started intents until one carries the same URI as the link, the one handed on by
        // Splash.
        do {
            intent = shadowOf(mApp).getNextStartedActivity();
        } while (!view.getData().equals(intent.getData()));
        return start(intent);
    }

    private void assertShowsStream(String stream) {
        Activity gallery = next();
        assertEquals(StreamActivity.class, gallery.getClass());
        // The event the gallery was started with proves the right stream opened, not merely a
        // stream screen.
        Schema.Event event = (Schema.Event) gallery.getIntent().getSerializableExtra("currentEvent");
        assertEquals(stream, String.valueOf(event.eventid));
    }
}
