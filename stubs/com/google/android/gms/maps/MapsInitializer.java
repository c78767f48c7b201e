// Stand-in for com.google.android.gms.maps.MapsInitializer (Maps SDK): nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
