/*
 * Implements AnalyticsClient on top of FirebaseAnalytics. The instance obtained at construction
 * gets fixed user properties before any later call. User IDs and events are then forwarded to it,
 * and event parameter maps are converted to a Bundle by toFirebaseBundle.
 */
package io.brivenia.bondapp.shared.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import io.brivenia.bondapp.shared.extensions.toFirebaseBundle

class FirebaseClient(context: Context) : AnalyticsClient {
    /**
     * Nullable, so every call goes through a safe call; it is assigned once in init.
     */
    private var analytics: FirebaseAnalytics? = null

    companion object {
        private const val TAG = "FirebaseClient"
        const val FIREBASE_PARAMETER_LIMIT = 97
    }

    init {
        analytics = FirebaseAnalytics.getInstance(context)

        // Set user properties for all analytics events
        analytics?.setUserProperty("distribution", "play_store")
        analytics?.setUserProperty("build_number", "28803")
    }

    override fun setUserID(userID: String?) {
        analytics?.setUserId(userID)
    }

    override fun logAnalyticsEvent(eventName: String, parameters: Map<String, Any?>?) {
        // A null parameter map yields a null Bundle rather than an empty one.
        analytics?.logEvent(eventName, parameters?.toFirebaseBundle())
    }

    override fun logScreen(screenName: String) {
        val params = Bundle()
        params.putString("screen_name", screenName)
    }

    private fun buildEventBundle(eventParams: Map<String, String>): Bundle {
        val bundle = Bundle()

        // Add the params/data to the bundle
        for ((key, value) in eventParams) {
            bundle.putString(key, value)
        }

        return bundle
    }
}
