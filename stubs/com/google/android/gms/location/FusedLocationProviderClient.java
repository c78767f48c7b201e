// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play services location):
// answers with the location a test set (LocationServices.setLocation), else with none: the last
// location is null and updates never come.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FusedLocationProviderClient {
    private final Set<LocationCallback> callbacks = new CopyOnWriteArraySet<>();

    FusedLocationProviderClient() {
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(LocationServices.location);
    }

    /** Delivers the set location once, on the looper. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // This stub ignores the request's interval and priority, whereas Play services keeps
        // delivering until updates are removed.
        Location location = LocationServices.location;
        if (location == null) return;
        callbacks.add(callback);
        new Handler(looper).post(() -> {
            if (callbacks.remove(callback)) callback.onLocationResult(new LocationResult(location));
        });
    }

    public void removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
    }
}
