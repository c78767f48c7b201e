package io.brivenia.bondapp.modules.commons.addressautocomplete

/**
 * One row in the prediction list. We carry only what the UI needs to render the row and to
 * retrieve the place – the raw Places object stays inside the view model.
 */
data class AddressPrediction(
    val placeId: String,
    val primaryText: String,
    val secondaryText: String
)
