package io.brivenia.bondapp.modules.commons.addressautocomplete

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.AddressAutocompleteHelper
import brivenia.io.bondcommons.BondLogger

/**
 * Drives the autocomplete screen.
 *
 * - [onSearchTextChanged] is called (already debounced by the activity) with the user's typed text.
 *   Blank input clears predictions. Other input calls Places autocomplete and emits a list of
 *   [AddressPrediction]s.
 * - [onPredictionSelected] is called when the user taps a prediction. It fetches the place details
 *   (address + LatLng) and emits a [AddressAutocompleteHelper.PickedAddress] to [pickedAddressLiveData].
 *
 * Uses one [AutocompleteSessionToken] across the autocomplete requests and the place-details fetch.
 */
class AddressAutocompleteViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Shared by every autocomplete request and the following place fetch, then replaced once a
     * fetch succeeds.
     */
    private var sessionToken: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()

    val predictionsLiveData: MutableLiveData<List<AddressPrediction>> = MutableLiveData()
    val pickedAddressLiveData: MutableLiveData<AddressAutocompleteHelper.PickedAddress> = MutableLiveData()

    /**
     * Must stay above placesClient, since init blocks and property initializers run in source
     * order. Initialization therefore happens before createClient.
     */
    init {
        AddressAutocompleteHelper.ensureInitialized(app)
    }

    private val placesClient: PlacesClient = Places.createClient(app)

    fun onSearchTextChanged(query: String) {
        // Blank input clears the list without calling Places.
        if (query.isBlank()) {
            predictionsLiveData.value = emptyList()
            return
        }
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(sessionToken)
            .setQuery(query)
            .build()
        placesClient.findAutocompletePredictions(request)
            .addOnSuccessListener { response ->
                predictionsLiveData.value = response.autocompletePredictions.map { prediction ->
                    AddressPrediction(
                        placeId = prediction.placeId,
                        primaryText = prediction.getPrimaryText(null).toString(),
                        secondaryText = prediction.getSecondaryText(null).toString()
                    )
                }
            }
            .addOnFailureListener { BondLogger.logError(it) }
    }

    fun onPredictionSelected(prediction: AddressPrediction) {
        // Cleared on both the success and failure paths.
        baseLoadingLiveData.value = true
        val request = FetchPlaceRequest.builder(prediction.placeId, listOf(Place.Field.ADDRESS, Place.Field.LAT_LNG))
            .setSessionToken(sessionToken)
            .build()
        placesClient.fetchPlace(request)
            .addOnSuccessListener { response ->
                baseLoadingLiveData.value = false
                // Start a new session after the place fetch
                sessionToken = AutocompleteSessionToken.newInstance()
                // Without coordinates nothing is emitted and the screen stays open.
                val latLng = response.place.latLng ?: return@addOnSuccessListener
                pickedAddressLiveData.value = AddressAutocompleteHelper.PickedAddress(
                    address = response.place.address,
                    latitude = latLng.latitude,
                    longitude = latLng.longitude
                )
            }
            .addOnFailureListener {
                // The token is not renewed here, so a retry stays in the same session.
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.address_search_error)
                BondLogger.logError(it)
            }
    }
}
