// Stand-in for com.google.firebase.FirebaseApp (Firebase core): keeps the apps initialised in this
// process; nothing is sent anywhere.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * A repeat call adds another app; the library throws IllegalStateException once the default
     * app exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        apps.add(app);
        return app;
    }
}
