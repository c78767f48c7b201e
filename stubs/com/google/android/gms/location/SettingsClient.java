// Stand-in for com.google.android.gms.location.SettingsClient (Play services location): reads the
// device's GPS and network location switches from the platform LocationManager (Robolectric's shadow
// in tests). With both off the check fails, with no way to switch them on from here.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The request is ignored here. The library judges the settings against it and fails with a
        // ResolvableApiException.
        if (!gps && !network) return Tasks.forException(new IllegalStateException("Location is off"));
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(gps, network)));
    }
}
