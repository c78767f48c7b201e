/*
 * Wraps the Firebase Crashlytics singleton to turn report collection on, tag reports with a user
 * ID and record non-fatal exceptions.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsHelper {
    private val collectionEnabled = true

    fun setup() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(collectionEnabled)
    }

    fun setCrashlyticsUserID(userID: String?) {
        // A null ID is sent as "unknown", so the user field is always set.
        FirebaseCrashlytics.getInstance().setUserId(userID ?: "unknown")
    }

    fun logException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
