// Stand-in for a Flurry SDK internal: a hook view, made by the hook provider it reports to.
package com.flurry.android;

import android.content.Context;
import android.view.View;

final class y extends View {
    private final u mProvider;

    y(Context context, u provider) {
        super(context);
        mProvider = provider;
    }

    final u a() {
        return mProvider;
    }
}
