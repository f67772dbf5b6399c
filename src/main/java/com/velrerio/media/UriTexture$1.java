package com.velrerio.media;

import android.graphics.BitmapFactory;

// Cancels the pending bitmap decode once a timeout has passed
final class UriTexture$1 extends Thread {
    final BitmapFactory.Options options;

    UriTexture$1(final String x0, final BitmapFactory.Options opts) {
        super(x0);
        this.options = opts;
    }

    @Override
    public void run() {
        try {
            // Waits 10 seconds; an interrupt before then skips the cancel and leaves the decode
            // running.
            Thread.sleep(10000);
            options.requestCancelDecode();
        } catch (final InterruptedException e) {
            // Do nothing
        }
    }
}
