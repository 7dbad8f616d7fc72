/*
 * Stand-in for the map projection of Google Play services: a fixed linear mapping between degrees
 * and screen points (a millionth of a degree a point), so that a position round-trips.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private static final double POINTS_PER_DEGREE = 1e6;

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(location.longitude * POINTS_PER_DEGREE),
                (int) Math.round(-location.latitude * POINTS_PER_DEGREE));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(-point.y / POINTS_PER_DEGREE, point.x / POINTS_PER_DEGREE);
    }
}
