// Stand-in for com.google.android.gms.maps.GoogleMap (Maps SDK): with no map tiles it draws nothing;
// it keeps the map type, circles and camera the app sets, and passes taps on its MapView to the
// click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<CircleOptions> circles = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void clear() {
        circles.clear();
    }

    void tap() {
        // Passes the camera target, or null if the camera was never moved or was set from bounds;
        // the library passes the point that was tapped.
        if (onMapClickListener != null) onMapClickListener.onMapClick(camera == null ? null : camera.target);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
