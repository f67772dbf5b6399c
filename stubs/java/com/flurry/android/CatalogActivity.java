// Stand-in for the Flurry SDK's CatalogActivity, with only what the SDK's w view uses: the
// current entry's event (f), the hook provider (e) and the click handling.
package com.flurry.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;

final class CatalogActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CatalogActivity";

    f f;

    u e = new u();

    public void onClick(View view) {
        Log.d(TAG, "onClick: " + view.getId());
    }

    static v access$2700(CatalogActivity activity) {
        return activity.f == null ? null : activity.f.b;
    }
}
