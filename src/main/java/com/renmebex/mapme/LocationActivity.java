package com.renmebex.mapme;

import android.location.Location;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

/**
 * Base of activities that follow the user's own location: turns a location fix into a map
 * position.
 */
public class LocationActivity extends AppCompatActivity {

    // Returns the fix as a LatLng, or null when there is no fix
    public LatLng handleNewLocation(Location location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}
