/*
 * Stand-in for a marker image of Google Play services' map: the default pin in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    // The hue the pin is drawn in, read back by the map's host
    public float getHue() {
        return hue;
    }
}
