/*
 * Checks that photos shared into the app end up in a stream on the server. share logs in a fresh
 * user, whose id goes into mMe, and builds a share intent. The gallery tests start that intent
 * through the launch activity or send it straight to CreateStreamActivity. The camera test reaches
 * Create Stream from My Streams. Each test names or picks a stream, waits for Create Stream to
 * finish, reads "eventid" from its result and then asks the server, as mMe, how many items the
 * stream holds.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;

import com.velrerio.activity.CreateStreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.network.Schema;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import java.util.ArrayList;

/** Photos shared from the gallery arrive through Splash at Create Stream and go into a stream. */
public class ShareTest extends StreamHost {
    /**
     * Id of the user that logInNew made. Every test sets it first, through share or logInNew, and
     * itemsOf and newStream use it afterwards.
     */
    private long mMe;

    private void logInNew() {
        String email = newEmail();
        mMe = remoteUser("Ann", "Lee", email, "secret1");
        logIn(email, "secret1");
    }

    /**
     * Logs in a new user before building the intent, so mMe is always set by the time a test
     * shares.
     */
    private Intent share(String action) {
        logInNew();
        // Takes the app's launch intent, so the share goes to the launch activity, then changes
        // its action and gives it a JPEG type, as the system gallery would.
        Intent send = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()).setAction(action)
                .setType("image/jpeg");
        // Without the launcher category the intent is a share and no longer a home-screen launch.
        send.removeCategory(Intent.CATEGORY_LAUNCHER);
        return send;
    }

    /** Waits until Create Stream shows the photos being shared. */
    private static void photosShown(final Activity create, final int count) {
        // Passes only when the adapter holds exactly count photos, so an extra photo keeps the
        // wait going until it fails.
        waitFor(count + " photos to share", () -> ((GridView) create.findViewById(R.id.uploadPhotosGrid)).getAdapter()
                .getCount() == count);
    }

    private static String itemsOf(long userId, long stream) {
        // Asks as userId for up to 50 items of the stream. Callers read only the total field of
        // the reply.
        return api(userId, "GetActivityStream", "eventids=" + stream + "&limit=50", null);
    }

    /** Names the new stream, makes it and returns its id. */
    private static long makeStream(CreateStreamActivity create, String name) {
        type(create, R.id.StreamName, name);
        click(create, R.id.PositiveButton);
        // The server counts read after this method depend on this wait. Until the activity is
        // finishing, its result intent is not final.
        waitFor("the share to finish", create::isFinishing);
        // Gives 0 when the result carries no eventid.
        return shadowOf(create).getResultIntent().getLongExtra("eventid", 0);
    }

    @Test
    public void sendsOnePhotoIntoANewStream() {
        Intent send = share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, galleryPhoto(jpeg()));
        start(send);
        CreateStreamActivity create = next(CreateStreamActivity.class);
        photosShown(create, 1);
        String name = "Beach " + System.nanoTime();
        type(create, R.id.StreamName, name);
        click(create, R.id.PositiveButton);
        waitFor("the share to finish", create::isFinishing);
        // The "created" toast marks a new stream. Compare it with the "shared" toast when photos
        // go into an existing stream.
        assertEquals(create.getString(R.string.createstream_created), ShadowToast.getTextOfLatestToast());
        long stream = shadowOf(create).getResultIntent().getLongExtra("eventid", 0);
        String items = itemsOf(mMe, stream);
        // Passing the whole reply as the message means a failure prints it.
        assertEquals(items, "1", field(items, "total"));
        // The new id must give back an event that contains the typed name, which shows the name
        // reached the server.
        assertTrue(api(mMe, "GetEvents", "eventids=" + stream, null).contains(name));
    }

    @Test
    public void aPhotoWhoseFileIsGoneStillLetsTheStreamBeMade() {
        // The gallery still gives the photo, but its file is gone.
        Uri gone = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // Opening the Uri still yields JPEG bytes, so Create Stream shows one photo, yet the test
        // expects the stream to end with no items.
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(gone, () -> new ByteArrayInputStream(jpeg()));
        start(share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, gone));
        CreateStreamActivity create = next(CreateStreamActivity.class);
        photosShown(create, 1);
        long stream = makeStream(create, "Lost " + System.nanoTime());
        // The stream is made even though the photo could not be added to it.
        assertEquals("0", field(itemsOf(mMe, stream), "total"));
    }

    @Test
    public void sendsSeveralPhotosIntoAnExistingStreamChosenByName() {
        ArrayList<Uri> photos = new ArrayList<Uri>();
        photos.add(galleryPhoto(jpeg()));
        photos.add(galleryPhoto(jpeg()));
        // ACTION_SEND_MULTIPLE carries its Uris as a parcelable ArrayList under EXTRA_STREAM.
        Intent send = share(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
        final String name = "Garden " + System.nanoTime();
        // A private stream (visibility 2) owned by this user. It is made before launch so that My
        // Streams lists it.
        long stream = newStream(mMe, name, false);
        launch();
        row(next(), name);
        // The streams My Streams offers the share screen. Through Splash a new My Streams would hand
        // on at once, before its first poll refills that list; Splash's path is the test above.
        waitFor("My Streams to offer the stream", () -> {
            // App.getGlobal holds nothing under the key until My Streams has stored its list,
            // hence the null check in the loop.
            ArrayList<Schema.Event> offered = (ArrayList<Schema.Event>) App.getGlobal("MyStreamListKey");
            for (int i = 0; offered != null && i < offered.size(); i++) {
                if (name.equals(offered.get(i).name)) {
                    return true;
                }
            }
            return false;
        });
        // setClass replaces the launch component, so the same share intent goes straight to Create
        // Stream.
        CreateStreamActivity create = start(send.setClass(mApp, CreateStreamActivity.class));
        photosShown(create, 2);
        final AutoCompleteTextView streamName = (AutoCompleteTextView) create.findViewById(R.id.StreamName);
        // The first six characters, "Garden", narrow the suggestions. The full unique name is
        // matched in the loop below.
        streamName.setText(name.substring(0, 6));
        // A one-element array lets the lambda record the position, because captured locals must be
        // effectively final. The value -1 means not found yet, and the last matching suggestion
        // wins.
        final int[] at = new int[] { -1 };
        waitFor("the stream among the suggestions", () -> {
            for (int i = 0; i < streamName.getAdapter().getCount(); i++) {
                if (name.equals(((Schema.Event) streamName.getAdapter().getItem(i)).name)) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // Calls the listener as a tap on that suggestion would. The view and parent are null, so
        // this works only while the listener leaves them unused.
        streamName.getOnItemClickListener().onItemClick(null, null, at[0], at[0]);
        assertEquals(name, streamName.getText().toString());
        click(create, R.id.PositiveButton);
        waitFor("the share to finish", create::isFinishing);
        // "shared", not "created": the photos went into the existing stream.
        assertEquals(create.getString(R.string.createstream_shared), ShadowToast.getTextOfLatestToast());
        // The result carries the existing stream's id, and a total of 2 shows that both photos
        // arrived.
        assertEquals(stream, shadowOf(create).getResultIntent().getLongExtra("eventid", 0));
        assertEquals("2", field(itemsOf(mMe, stream), "total"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sharingLeavesTheListOfMyStreamsAsItIs() {
        Intent send = share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, galleryPhoto(jpeg()));
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        // Bob's public stream holds a photo so that the public list has something to show. locate
        // then puts the device at the coordinates where newStream places streams.
        upload(bob, newStream(bob, "Fair " + System.nanoTime(), true));
        final String name = "Garden " + System.nanoTime();
        newStream(mMe, name, false);
        locate();
        launch();
        row(next(), name);
        // Waits until My Streams lists this user's stream first and the public list is filled, so
        // both global lists exist before sharing.
        waitFor("My Streams and the public streams offered", () -> {
            ArrayList<Schema.Event> offered = (ArrayList<Schema.Event>) App.getGlobal("MyStreamListKey");
            ArrayList<Schema.Event> featured = (ArrayList<Schema.Event>) App.getGlobal("PublicStreamListKey");
            return offered != null && offered.size() > 0 && name.equals(offered.get(0).name) && featured != null
                    && !featured.isEmpty();
        });
        // Holds this list object itself, so the size check catches changes made to it in place by
        // either share route.
        ArrayList<Schema.Event> mine = (ArrayList<Schema.Event>) App.getGlobal("MyStreamListKey");
        int count = mine.size();
        start(send.setClass(mApp, CreateStreamActivity.class));
        // The same intent runs a second time through the launch activity, so both routes are tried
        // against one list.
        start(send);
        assertEquals(count, mine.size());
    }

    @Test
    public void cameraPhotoFromMyStreamsGoesIntoANewStream() throws Exception {
        // Logs in without any share intent, because this route starts from My Streams.
        logInNew();
        launch();
        Activity home = next();
        click(home, R.id.button_camera);
        waitFor("the picture chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 0 of the chooser is taken as the camera. The activity it starts must name its
        // output file in EXTRA_OUTPUT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // Writes a JPEG to the file the intent names, as a camera app would, before reporting
        // RESULT_OK.
        FileOutputStream shot = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shot.write(jpeg());
        shot.close();
        // The data intent is null because the picture is read from the EXTRA_OUTPUT file.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        CreateStreamActivity create = next(CreateStreamActivity.class);
        // This action tells the camera route apart from the SEND actions used for gallery shares.
        assertEquals("ActionNewPhoto", create.getIntent().getAction());
        photosShown(create, 1);
        long stream = makeStream(create, "Snapshot " + System.nanoTime());
        assertEquals("1", field(itemsOf(mMe, stream), "total"));
    }
}
