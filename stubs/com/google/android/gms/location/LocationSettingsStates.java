// Stand-in for com.google.android.gms.location.LocationSettingsStates (Play services location).
package com.google.android.gms.location;

/**
 * Keeps only two usability flags; the Play services class reports several more.
 */
public class LocationSettingsStates {
    private final boolean locationUsable;
    private final boolean networkLocationUsable;

    LocationSettingsStates(boolean locationUsable, boolean networkLocationUsable) {
        this.locationUsable = locationUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }

    public boolean isNetworkLocationUsable() {
        return networkLocationUsable;
    }
}
