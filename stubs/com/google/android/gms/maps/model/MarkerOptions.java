/*
 * Stand-in for the marker description of Google Play services' map.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    /**
     * Marker reads these directly; Google's class has getters like getPosition.
     */
    LatLng position;
    String title;
    BitmapDescriptor icon;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
