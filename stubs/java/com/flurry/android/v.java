// Stand-in for a Flurry SDK internal: a catalog entry and its id.
package com.flurry.android;

final class v {
    long a;
}
