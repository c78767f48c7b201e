// Stand-in for com.google.android.gms.maps.UiSettings (Maps SDK).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    boolean gesturesEnabled = true;

    UiSettings() {
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /**
     * Only records the flag; no map gestures exist here to switch off.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
