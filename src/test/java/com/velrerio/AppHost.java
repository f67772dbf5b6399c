/*
 * Runs the app under Robolectric the way a device would. Each test gets the app's Application, a
 * MediaStore provider backed by files, the contacts provider, and helpers to launch activities,
 * click, type and wait. Activities the app starts are queued in the shadow application; next takes
 * the next one, and start builds and sets it up, recording its controller. waitFor idles the main
 * looper so results posted by background threads get to run. After each test, closeActivities
 * clears the per-process state held in static fields, so the next test begins as if in a fresh
 * process.
 */
package com.velrerio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.LocationHandler;
import com.velrerio.data.PersistentGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part for the tests: Robolectric creates App (as HostApp installs it), this starts the
 * activities the app asks for and runs the main looper while the app's worker threads talk to the
 * replacement server.
 */
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public abstract class AppHost {
    /**
     * Controllers of every activity started during a test, in start order. The list is static
     * because start and destroyFinished are static, and it is emptied after each test.
     */
    private static final ArrayList<ActivityController<?>> sStarted = new ArrayList<ActivityController<?>>();
    protected Application mApp;

    /** The phone's providers the app reads. */
    @Before
    public void installPackage() {
        mApp = RuntimeEnvironment.getApplication();
        // Registers PhoneMedia under the MediaStore authority, so the app's MediaStore queries and
        // inserts reach it.
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        PhoneContacts.install();
    }

    /** Closes what the test opened, as Android does when the process goes. */
    @After
    public void closeActivities() {
        // An open prompt goes too, and a worker thread still waiting in doLogin is let go.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Matches class and method name anywhere in a thread's stack, so a thread inside
                // doLogin at any depth is interrupted.
                if (frame.getClassName().equals(App.class.getName()) && frame.getMethodName().equals("doLogin")) {
                    thread.getKey().interrupt();
                }
            }
        }
        // Reverse start order tears down the most recently started activities first.
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            try {
                sStarted.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already finished and destroyed by the app.
            }
        }
        sStarted.clear();
        // The process goes, and with it the observers My Streams leaves registered.
        PersistentGlobals.removeObserver(null, "options");
        PersistentGlobals.removeObserver(null, "longitude");
        // And the location listener on this install's location service.
        ReflectionHelpers.setStaticField(LocationHandler.class, "mLocationHandlerSingleton", null);
        // And the app's worker thread, with the work the test left queued; the next start makes a new
        // one. Background tasks still running finish before the next start.
        HandlerThread worker = ReflectionHelpers.getStaticField(Core.class, "sWorkerThread");
        // quit discards messages still queued on the worker, so left-over work never runs in the
        // next test. The app must have created the worker during the test, because a null field
        // fails here.
        worker.quit();
        CountDownLatch tasksDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so countDown runs only after every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        try {
            // Both waits give up after 30 seconds without failing the test.
            worker.join(30000);
            tasksDone.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ReflectionHelpers.setStaticField(Core.class, "sWorkerThread", null);
    }

    /** Destroys the activities that called finish(), as Android does after it. */
    public static void destroyFinished() {
        for (ActivityController<?> c : sStarted) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // A 30-second wall-clock deadline. A condition that stays false fails the test with the
        // description.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs every task now due on the main looper, including those that background
                // threads posted since the last round.
                shadowOf(Looper.getMainLooper()).idle();
                // A null result counts as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // Sleeps 20 ms between rounds so worker threads get time to make progress.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition, or an interrupted sleep, fails the test with the
            // description.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts an activity as Android would for this intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name an explicit component; its class is loaded by name.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            // Recorded before setup, so an activity that throws during setup is still torn down
            // after the test.
            sStarted.add(controller);
            // setup drives the activity through create, start and resume and makes it visible, so
            // it is ready for clicks.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher's start: SplashActivity. */
    public Activity launch() {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        return start(intent);
    }

    /** Waits for the next activity the app starts, and starts it. */
    public Activity next() {
        final Intent[] started = new Intent[1];
        waitFor("a started activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll removes one intent from the shadow's queue. Intents without a
                // component are dropped and polling continues.
                started[0] = shadowOf(mApp).getNextStartedActivity();
                return started[0] != null && started[0].getComponent() != null;
            }
        });
        return start(started[0]);
    }

    /**
     * The view must be an EditText; setText fires its text watchers but sends no key events.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        // performClick runs the view's click listener synchronously on this thread.
        view.performClick();
    }

    private static final AtomicInteger sCount = new AtomicInteger();

    /** An e-mail address no other test uses. */
    public static String newEmail() {
        // nanoTime plus a counter keeps addresses distinct, even for two calls in the same
        // nanosecond or on different threads.
        return "user" + System.nanoTime() + "-" + sCount.incrementAndGet() + "@mail.example";
    }

    /** Sends a plain request to the replacement server, as another device would, and returns the reply. */
    public static String http(String method, String url, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            // A status of 400 or more is read from the error stream, so failing replies return
            // their body instead of throwing. A null error stream gives an empty string.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                reply.write(buf, 0, n);
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            // Any failure, including a connection error, fails the test with the URL.
            throw new AssertionError(url, e);
        }
    }

    public static String enc(String value) {
        try {
            // Form encoding, as in query strings: "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first value of a JSON key or XML element in a reply. */
    public static String field(String reply, String name) {
        // The name is placed into the pattern unescaped. From {"userid":42,"ok":true} with name
        // userid, group 1 captures 42. From <access_token>abc</access_token>, group 2 captures
        // abc. A quoted JSON value loses its quotes, and capture stops at the first quote, comma
        // or brace.
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)|<" + name + ">([^<]*)<").matcher(reply);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** Another person's account on the server: signs up and returns its user id. */
    public static long remoteUser(String first, String last, String email, String password) {
        String token = field(http("POST", "https://login.example/create_user?firstname=" + enc(first) + "&lastname="
                + enc(last) + "&email=" + enc(email) + "&password=" + enc(password), null), "access_token");
        // The second call trades the access token for the user id. A reply without userid makes
        // parseLong throw NumberFormatException.
        return Long.parseLong(field(http("POST", "http://api.example/api/v1/AuthenticateUser?sessiontoken=" + enc(token)
                + "&clienttype=2", null), "userid"));
    }

    /** A web service call signed as the given user (the server knows callers by authuserid). */
    public static String api(long userId, String method, String query, byte[] body) {
        // Sends GET without a body and POST with one. clienttype and authuserid are appended after
        // query, so query carries only the method's own parameters.
        return http(body == null ? "GET" : "POST", "http://api.example/api/v1/" + method + "?" + query
                + "&clienttype=2&authuserid=" + userId, body);
    }

    /** Logs in on this device through the Welcome and Login screens; returns the screen the app shows next. */
    public Activity logIn(String emailOrPhone, String password) {
        launch();
        Activity welcome = next();
        click(welcome, R.id.button_login);
        Activity login = next();
        // Both fields are filled before the click makes the activity read them.
        type(login, R.id.LoginID, emailOrPhone);
        type(login, R.id.LoginPassword, password);
        click(login, R.id.LoginButton);
        // Login finishes on other threads; waiting here idles the main looper so their posted
        // results run meanwhile.
        waitFor("a valid session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionManager.isSessionValid();
            }
        });
        // Returns the Login activity itself. Any activity the app starts after login stays queued
        // for the next call to next().
        return login;
    }

    /** The phone's MediaStore images, kept as files, as the camera and gallery apps leave them. */
    public static class PhoneMedia extends ContentProvider {
        /**
         * Parallel lists: index i holds the file and the inserted values of image id i + 1.
         */
        private final ArrayList<File> mFiles = new ArrayList<File>();
        private final ArrayList<ContentValues> mValues = new ArrayList<ContentValues>();

        public boolean onCreate() {
            return true;
        }

        /** A new image; what is written to its URI goes to its file, and is read back from it. */
        public Uri insert(Uri uri, ContentValues values) {
            // Named by position, so successive inserts in one provider never share a file.
            final File file = new File(getContext().getCacheDir(), "media" + mFiles.size() + ".jpg");
            mFiles.add(file);
            mValues.add(values);
            // The id is taken after the add, so the first image gets id 1.
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mFiles.size());
            // Each open creates a new stream, and FileOutputStream truncates, so a second write
            // replaces the image.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(image, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new AssertionError(e);
                }
            });
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(image, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new AssertionError(e);
                }
            });
            return image;
        }

        private File file(Uri uri) {
            long id = ContentUris.parseId(uri);
            // Ids outside 1 to size give null.
            return id > 0 && id <= mFiles.size() ? mFiles.get((int) id - 1) : null;
        }

        /** One image, or all of them for the collection; columns the camera gave at insert, else 0. */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; id <= mFiles.size(); id++) {
                // The collection URI selects every image, and an item URI selects the image it
                // names. Selection, arguments and sort order are not applied.
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || mFiles.get(id - 1).equals(file(uri))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // Example: a projection of _id, _data and orientation for the first image
                        // gives 1, its cache file path, and the inserted orientation, or 0 if none
                        // was given.
                        row[i] = projection[i].equals(MediaStore.Images.Media._ID) ? (Object) id
                                : projection[i].equals(MediaStore.Images.Media.DATA) ? mFiles.get(id - 1).getPath()
                                : projection[i].equals(MediaStore.Images.Media.MIME_TYPE) ? "image/jpeg"
                                : mValues.get(id - 1).containsKey(projection[i]) ? mValues.get(id - 1).get(projection[i]) : 0;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Counts one row for a known image, but stores nothing.
            return file(uri) == null ? 0 : 1;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** A photo in the phone's gallery: its MediaStore content URI. */
    public Uri galleryPhoto(byte[] jpeg) {
        try {
            // Inserted with empty values, so every column except id, path and type reads as 0.
            Uri uri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            OutputStream out = mApp.getContentResolver().openOutputStream(uri);
            // Written through the supplier registered in insert, so the bytes land in the image's
            // cache file.
            out.write(jpeg);
            out.close();
            return uri;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
