/*
 * Ties a Schema.Event to a map marker, taking its title from the event name and its snippet from
 * the address or start time, and anchors the marker on the point.
 */
package com.velrerio.activity;

import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;

import com.velrerio.network.Schema;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Date;

public class MapOverlayItem extends OverlayItem {
    private Schema.Event mEvent;

    MapOverlayItem() {
        super(null, null, null);
    }

    public MapOverlayItem(GeoPoint geoPoint, String title, String snippet) {
        super(geoPoint, title, snippet);
    }

    public Schema.Event getEvent() {
        return mEvent;
    }

    public MapOverlayItem(GeoPoint geoPoint, Schema.Event event, Drawable marker) {
        // Evergreen events show only the address, or an empty string if it is null; others show
        // the start time, such as 7:30PM, plus the address when present.
        super(geoPoint, event.name, event.evergreen ? (event.address != null ? event.address : "")
                : (DateFormat.format("h:mmaa", new Date(event.startdatetime)).toString()
                + (event.address != null ? " " + event.address : "")));
        // keep the event for this MapOverlayItem
        mEvent = event;
        // setup the marker
        setMarker(marker);
        // A 20x30 marker gets bounds (-10,-30,10,0), so its bottom centre sits on the point.
        marker.setBounds(
                -(marker.getIntrinsicWidth() >> 1), 
                -marker.getIntrinsicHeight(),
                marker.getIntrinsicWidth() >> 1,
                0);
    }
}
