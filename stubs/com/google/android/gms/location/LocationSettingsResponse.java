// Stand-in for com.google.android.gms.location.LocationSettingsResponse (Play services location).
package com.google.android.gms.location;

public class LocationSettingsResponse {
    private final LocationSettingsStates locationSettingsStates;

    LocationSettingsResponse(LocationSettingsStates locationSettingsStates) {
        this.locationSettingsStates = locationSettingsStates;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return locationSettingsStates;
    }
}
