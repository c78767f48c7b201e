// Stand-in for com.google.android.libraries.places.api.Places (Places SDK): clients of a places
// service that can't be reached here (see PlacesClient).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Works without initialize; the library throws IllegalStateException then.
     */
    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
