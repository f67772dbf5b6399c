// Stand-in for a Flurry SDK internal: the hook provider. It makes one hook view per name and logs
// the events its views report.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class u {
    private static final String TAG = "FlurryHooks";

    final List a(Context context, List names, Long entryId, int count, boolean expanded) {
        List views = new ArrayList();
        for (Object name : names) {
            views.add(new y(context, this));
        }
        return views;
    }

    final void a(f event) {
        Log.d(TAG, "event: " + event.a);
    }
}
