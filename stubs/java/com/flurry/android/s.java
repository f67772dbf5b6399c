// Stand-in for a Flurry SDK internal: the catalog's header view.
package com.flurry.android;

import android.content.Context;
import android.view.View;

final class s extends View {
    s(CatalogActivity activity, Context context) {
        super(context);
    }
}
