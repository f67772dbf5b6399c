// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: a list of items, each drawn as its
// marker (or the default one) at its point. A tap inside an item's marker bounds goes to onTap(int).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private int mLastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Bounds the drawable so that its bottom centre sits on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        balloon.setBounds(-width / 2, -balloon.getIntrinsicHeight(), width - width / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        mLastFocusedIndex = lastFocusedIndex;
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.toPixels(p);
        // The last item is drawn on top, so it is the first one hit.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            Point at = mapView.toPixels(item.getPoint());
            if (markerOf(item).getBounds().contains(tap.x - at.x, tap.y - at.y)) {
                mLastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, unlike the Maps add-on, which draws each marker's
        // shadow when shadow is true.
        if (shadow) {
            return;
        }
        for (Item item : mItems) {
            Point at = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(at.x, at.y);
            markerOf(item).draw(canvas);
            canvas.restore();
        }
    }

    private Drawable markerOf(Item item) {
        return item.mMarker != null ? item.mMarker : mDefaultMarker;
    }
}
