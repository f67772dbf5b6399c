// Stand-in for the Google Maps v1 add-on's MapController: moves its MapView's centre and zoom at
// once (no animation).
package com.google.android.maps;

public final class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }
}
