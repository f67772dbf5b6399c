// Stand-in for a Flurry SDK internal: an event of one type about one catalog entry.
package com.flurry.android;

final class f {
    final byte a;

    final v b;

    f(byte type, v entry) {
        a = type;
        b = entry;
    }
}
