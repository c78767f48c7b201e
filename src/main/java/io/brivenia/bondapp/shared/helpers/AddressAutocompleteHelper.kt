/*
 * Sets up the Places SDK with the app's maps key, opens the address autocomplete screen for a
 * result, and reads the picked address and coordinates back from that result. googlePlacesData
 * separately wraps a latitude and longitude in a geometry.location JSON object. Callers run
 * present with a request code, then pass the matching onActivityResult values to parseResult.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.libraries.places.api.Places
import com.google.gson.JsonObject
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.addressautocomplete.AddressAutocompleteActivity

object AddressAutocompleteHelper {

    /**
     * Builds a Google Places style geometry object holding the given coordinates
     */
    fun googlePlacesData(latitude: Double, longitude: Double): JsonObject {
        val json = JsonObject()
        json.add("geometry", JsonObject().apply {
            add("location", JsonObject().apply {
                addProperty("lat", latitude)
                addProperty("lng", longitude)
            })
        })
        return json
    }

    internal fun ensureInitialized(context: Context) {
        // Initialization runs only when the SDK is not yet set up, so repeated calls keep the
        // first setup.
        if (!Places.isInitialized()) {
            Places.initialize(
                context.applicationContext,
                context.getString(R.string.google_maps_key)
            )
        }
    }

    fun present(activity: Activity, requestCode: Int, initialQuery: String? = null) {
        ensureInitialized(activity)
        // The caller's request code is passed through unchanged, so the result can be matched in
        // onActivityResult.
        activity.startActivityForResult(
            AddressAutocompleteActivity.buildIntent(activity, initialQuery),
            requestCode
        )
    }

    data class PickedAddress(val address: String?, val latitude: Double, val longitude: Double)

    fun parseResult(resultCode: Int, data: Intent?): PickedAddress? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        /**
         * NaN marks a missing coordinate extra. If either coordinate is missing the result is
         * null, while a missing address string still gives a PickedAddress with a null address.
         */
        val lat = data.getDoubleExtra("address_autocomplete_latitude", Double.NaN)
        val lng = data.getDoubleExtra("address_autocomplete_longitude", Double.NaN)
        if (lat.isNaN() || lng.isNaN()) return null
        return PickedAddress(data.getStringExtra("address_autocomplete_address"), lat, lng)
    }
}
