/*
 * Each test logs in a fresh remote user, opens the create screen from My Streams, fills in a name
 * and people through the suggestion list, and submits. Results are checked through the latest
 * toast, the result intent's "eventid" extra, and raw XML from the server API. The tests cover
 * inviting a phone contact, a typed email and a typed phone number; making a stream public; the
 * name built when none is typed; and refusals for empty input or malformed addresses.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velrerio.PhoneContacts;
import com.velrerio.app.liveshare.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Create a stream from My Streams with people from the phone's contacts and typed in. */
public class CreateStreamTest extends StreamHost {
    /**
     * Every call creates a new remote user with a unique email, so no two tests share an account;
     * the returned activity is whatever the create button started.
     */
    private Activity openCreateStream() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        logIn(email, "secret1");
        launch();
        Activity home = next();
        click(home, R.id.button_create);
        return next();
    }

    /** Types into the add-people field and picks the suggestion showing the text. */
    private static void addPerson(Activity create, String typed, String shown) {
        type(create, R.id.AddFriend, typed);
        ListView suggestions = (ListView) create.findViewById(R.id.friendList);
        // populateItems makes the shadow ListView build its rows from the adapter, so the text
        // search below can find the suggestion.
        shadowOf(suggestions).populateItems();
        shadowOf(suggestions).performItemClick(shadowOf(suggestions).findIndexOfItemContainingText(shown));
    }

    @Test
    public void createsAStreamWithContactsAndTypedPeopleAndInvitesThem() {
        String caraMail = newEmail();
        long cara = remoteUser("Cara", "Diaz", caraMail, "secret3");
        PhoneContacts.install().add("Cara", "Diaz", null, caraMail);
        final Activity create = openCreateStream();
        String name = "Reunion " + System.nanoTime();
        String eve = newEmail();
        // Varies the last four digits per run: a nanoTime remainder of 1234 gives 1000 + 1234, so
        // the number is 4155552234.
        String phone = "415555" + (1000 + System.nanoTime() % 9000);
        type(create, R.id.StreamName, name);
        // The installed contact may reach the suggestions only after some delay, so typing is
        // repeated until its name is listed; only then is it picked.
        waitFor("the contacts", () -> {
            type(create, R.id.AddFriend, "cara");
            ListView suggestions = (ListView) create.findViewById(R.id.friendList);
            shadowOf(suggestions).populateItems();
            return shadowOf(suggestions).findIndexOfItemContainingText("Cara Diaz") >= 0;
        });
        addPerson(create, "cara", "Cara Diaz");
        addPerson(create, eve, eve);
        addPerson(create, phone, phone);
        click(create, R.id.PositiveButton);
        waitFor("the stream to be made", create::isFinishing);
        assertEquals(create.getString(R.string.createstream_created), ShadowToast.getTextOfLatestToast());
        // The phone invitee is invited through an ACTION_SENDTO intent to sms: plus the number,
        // and its sms_body must name the stream.
        Intent sms = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:" + phone, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("invited you to the stream \"" + name + "\""));
        long stream = shadowOf(create).getResultIntent().getLongExtra("eventid", 0);
        String members = api(cara, "GetSharedEventUsers", "eventids=" + stream, null);
        // Both typed invitees and the creator's first name must appear in the member list.
        assertTrue(members, members.contains(eve) && members.contains(phone) && members.contains("<firstname>Ann<"));
        // The contact, being a registered user, must get a notification for this stream whose
        // elements appear in exactly this order with type 3.
        assertTrue(api(cara, "GetNotifications", "x=1", null).contains("<eventid>" + stream + "</eventid><userid>" + cara
                + "</userid><type>3</type>"));
    }

    @Test
    public void createsAPublicStream() {
        Activity create = openCreateStream();
        String name = "Open house " + System.nanoTime();
        type(create, R.id.StreamName, name);
        ((CheckBox) create.findViewById(R.id.makeStreamPublic)).setChecked(true);
        click(create, R.id.PositiveButton);
        waitFor("the stream to be made", create::isFinishing);
        assertEquals(create.getString(R.string.createstream_sharepublicstream_toast), ShadowToast.getTextOfLatestToast());
        long stream = shadowOf(create).getResultIntent().getLongExtra("eventid", 0);
        // A separate user reads the stream back, so visibility 1 is checked as others see it.
        String event = api(remoteUser("Bob", "Ray", newEmail(), "secret2"), "GetEvents", "eventids=" + stream, null);
        assertTrue(event, event.contains("<visibility>1</visibility>") && event.contains(name));
    }

    /** Makes a stream with these people and no name; returns it as the server gives it. */
    private String streamWithNoNameAnd(String... people) {
        Activity create = openCreateStream();
        for (String person : people) {
            addPerson(create, person, person);
        }
        click(create, R.id.PositiveButton);
        waitFor("the stream to be made", create::isFinishing);
        long stream = shadowOf(create).getResultIntent().getLongExtra("eventid", 0);
        return api(remoteUser("Bob", "Ray", newEmail(), "secret2"), "GetEvents", "eventids=" + stream, null);
    }

    @Test
    public void namesAStreamWithPeopleAndNoNameAfterThem() {
        String eve = newEmail();
        String event = streamWithNoNameAnd(eve, newEmail());
        // With the creator and two invitees, the name lists the creator, the first invitee, and "1
        // other" for the remaining one.
        assertTrue(event, event.contains("Ann Lee, " + eve + " and 1 other"));
    }

    @Test
    public void namesAStreamWithThreePeopleAfterTheFirstAndTwoOthers() {
        String eve = newEmail();
        String event = streamWithNoNameAnd(eve, newEmail(), newEmail());
        // Three invitees leave two uncounted people, and the name switches to the plural "2
        // others".
        assertTrue(event, event.contains("Ann Lee, " + eve + " and 2 others"));
    }

    @Test
    public void refusesNoNameAndNoPeopleAndInvalidAddresses() {
        Activity create = openCreateStream();
        click(create, R.id.PositiveButton);
        assertEquals(create.getString(R.string.stream_name_or_people_required_toast), ShadowToast.getTextOfLatestToast());
        // A malformed address is refused with a toast made of the sorry text, the address, and the
        // invalid-email text.
        addPerson(create, "ann@mail", "ann@mail");
        assertEquals(create.getString(R.string.createstream_sorry) + "ann@mail" + create.getString(R.string.createstream_invalid_email),
                ShadowToast.getTextOfLatestToast());
        addPerson(create, "555-12", "555-12");
        assertEquals(create.getString(R.string.createstream_sorry) + "555-12" + create.getString(R.string.createstream_invalid_phone),
                ShadowToast.getTextOfLatestToast());
        // Both people were refused, so the stream still has no name and no people, and the same
        // toast is shown again.
        click(create, R.id.PositiveButton);
        assertEquals(create.getString(R.string.stream_name_or_people_required_toast), ShadowToast.getTextOfLatestToast());
    }
}
