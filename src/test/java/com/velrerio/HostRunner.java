/*
 * Runs the tests under Robolectric with two host changes. A JVM-wide content handler makes
 * getContent return the raw stream. The class loader leaves org.apache.http to the app's own
 * library.
 */
package com.velrerio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Robolectric as the app's host. The app brings its own Apache HttpClient (the legacy client left
 * Android), so org.apache.http comes from that library rather than android-all's older partial copy.
 */
public class HostRunner extends RobolectricTestRunner {
    static {
        // On Android URLConnection.getContent() hands back the response's stream; the JVM's makes
        // java.awt image objects of images.
        URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                // Every MIME type gets this handler, so callers always receive the stream unread
                // and decode it themselves.
                return connection.getInputStream();
            }
        });
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default per-test configuration and only adds the exclusion, so
        // Robolectric's loader neither loads nor instruments org.apache.http classes itself.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
