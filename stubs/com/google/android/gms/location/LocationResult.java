// Stand-in for com.google.android.gms.location.LocationResult (Play services location).
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * Holds a single location; the library's result holds a list of them.
     */
    public Location getLastLocation() {
        return lastLocation;
    }
}
