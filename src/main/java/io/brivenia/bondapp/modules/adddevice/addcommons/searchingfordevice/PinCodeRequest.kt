/*
 * Holds a bond ID and whether an AP connection is required.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

data class PinCodeRequest(
    val bondID: String,
    val requiresAPConnection: Boolean
)
