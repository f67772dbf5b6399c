/*
 * Builds a vertical stack with one fixed header view on top and, while expanded, a list of hook
 * views below it. The hook views are requested once at construction for the names
 * Flurry_Canvas_Hook_1 to Flurry_Canvas_Hook_3 and kept in b, so toggling only rebuilds the
 * children from that cached list.
 */
package com.flurry.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class w extends LinearLayout {
    private CatalogActivity d;
    private List b = new ArrayList();
    /**
     * Starts true, so the first layout shows the hooks.
     */
    private boolean c = true;
    private View a;

    public w(CatalogActivity activity, Context context) {
        super(context);
        this.d = activity;
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP);
        a = new s(activity, context);
        a.setId(10002);
        a.setOnClickListener(activity);
        a(a(context), c);
    }

    final List a(Context context) {
        List hookNames = new ArrayList();
        for (int i = 1; i <= 3; i++) {
            hookNames.add(new StringBuilder("Flurry_Canvas_Hook_").append(i).toString());
        }
        // The id passed on is null when either d.f or its b is null.
        v entry = d.f == null ? null : d.f.b;
        Long entryId = entry == null ? null : new Long(entry.a);
        List hookViews = d.e.a(context, hookNames, entryId, 1, true);
        for (y hookView : (List<y>) hookViews) {
            hookView.setOnClickListener(d);
        }
        return hookViews;
    }

    // Toggles whether the hook views are shown below the header.
    final void a() {
        c = !c;
        // Passing null keeps the cached hook list and only lays it out again with the new state.
        a(null, c);
    }

    final void a(List list) {
        a(list, c);
    }

    private void a(List list, boolean expanded) {
        // Clearing first lets the header be added again at index 0 on every rebuild.
        removeAllViews();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        addView(a, layoutParams);
        if (list != null) {
            b.clear();
            b.addAll(list);
        }
        if (expanded) {
            for (y hookView : (List<y>) b) {
                addView(hookView, layoutParams);
                hookView.a().a(new f((byte) 3, CatalogActivity.access$2700(d)));
            }
        }
        refreshDrawableState();
    }

    final List b() {
        return b;
    }
}
