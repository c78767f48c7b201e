// Stand-in for com.google.android.gms.location.LocationServices (Play services location). A test sets
// the device's location with setLocation (null: none known).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

public class LocationServices {
    static volatile Location location;

    private LocationServices() {
    }

    /**
     * The library has no such method.
     */
    public static void setLocation(Location location) {
        LocationServices.location = location;
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
