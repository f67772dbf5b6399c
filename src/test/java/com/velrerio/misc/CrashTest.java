/*
 * Exercises the app's uncaught-exception handling against the crash server by swapping the
 * JVM-wide ProxySelector. A worker thread crashes with the network down, so its report is written
 * to the crash.stacktrace file. A later onCreate plays the next start: with the network back it
 * sends and deletes the file, and still offline it keeps the file. CrashUtils' mAlreadyExecuted
 * flag is reset before each test so start-up work runs again. The original selector is restored
 * after each test, because every later connection in the JVM would otherwise go through it.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.velrerio.AppHost;
import com.velrerio.utils.CrashUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Crash reports: a crash the crash server can't take, or one on the main thread, is kept and sent
 * at the next start.
 */
public class CrashTest extends AppHost {
    private static final String CRASH_SERVER = "http://crash-server.example/androidport.php";
    /** No network: every http connection goes to a closed port. */
    private static final ProxySelector NO_NETWORK = new ProxySelector() {
        public List<Proxy> select(URI uri) {
            // Nothing listens on port 1 of the loopback address, so every connection fails at
            // once.
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
        }

        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };
    /** The phone's network, which refuses calls made on the main thread. */
    private static final ProxySelector NOT_ON_MAIN_THREAD = new ProxySelector() {
        public List<Proxy> select(URI uri) {
            // Mimics Android's rule by throwing only when the lookup is made on the main looper's
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new NetworkOnMainThreadException();
            }
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };
    private final ProxySelector mNetwork = ProxySelector.getDefault();
    /**
     * A unique message lets the checks tell this test's report apart from any earlier one on the
     * server or in the file.
     */
    private final String mMessage = "crash-" + System.nanoTime();

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(CrashUtils.class, "mAlreadyExecuted", false);
    }

    @After
    public void networkBack() {
        ProxySelector.setDefault(mNetwork);
    }

    /** A worker thread of the app dies of an uncaught exception while the network is down. */
    private void crashOffline() throws InterruptedException {
        ProxySelector.setDefault(NO_NETWORK);
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException(mMessage);
            }
        });
        worker.start();
        // join waits until the dying thread's handler has written the report before the file is
        // read.
        worker.join();
        assertTrue(savedReport().contains(mMessage));
    }

    private String savedReport() {
        try {
            File file = mApp.getFileStreamPath("crash.stacktrace");
            // A missing file reads as an empty report, so the contains checks fail instead of
            // throwing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void savedCrashIsSentAtNextStartAndRemoved() throws Exception {
        crashOffline();
        ProxySelector.setDefault(mNetwork);
        // Start-up runs again with the network restored, which must send the saved report.
        mApp.onCreate();
        waitFor("the report on the crash server", new Callable<Boolean>() {
            public Boolean call() {
                return http("GET", CRASH_SERVER, null).contains(mMessage);
            }
        });
        assertFalse(mApp.getFileStreamPath("crash.stacktrace").exists());
    }

    @Test
    public void reportTheServerDoesNotTakeIsKept() throws Exception {
        crashOffline();
        // The network is still closed here, so the send at start-up fails and the file must
        // remain.
        mApp.onCreate();
        waitFor("the report kept for the next start", new Callable<Boolean>() {
            public Boolean call() {
                return savedReport().contains(mMessage);
            }
        });
        ProxySelector.setDefault(mNetwork);
        assertFalse(http("GET", CRASH_SERVER, null).contains(mMessage));
    }

    @Test
    public void crashOnTheMainThreadIsKeptAndHandedOn() {
        final Throwable[] handedOn = new Throwable[1];
        // Set before onCreate, so the app's handler is put in front of this one; the check below
        // proves the crash is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        mApp.onCreate();
        ProxySelector.setDefault(NOT_ON_MAIN_THREAD);
        IllegalStateException crash = new IllegalStateException(mMessage);
        // Calling the handler directly runs it on the main thread, where the network refuses, so
        // the report has to go to the file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(savedReport().contains(mMessage));
        assertSame(crash, handedOn[0]);
    }
}
