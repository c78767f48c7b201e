/*
 * Maps each stage of checking a scanned QR code to what the checker screen shows: either a loading
 * spinner with a message, or an icon with a title, an optional subtitle and a button. Each
 * constant sets only the resources it needs, and the rest stay null.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker

import androidx.annotation.StringRes
import io.brivenia.bondapp.R

enum class QrCodeCheckerState(
        val showLoading: Boolean = false,
        val imageResID: Int? = null,
        val messageResID: Int? = null,
        @StringRes var titleResID: Int? = null,
        @StringRes var subtitleResID: Int? = null,
        val showButton: Boolean = false,
        @StringRes var deviceResID: Int? = null,
        @StringRes var primaryButtonTextRes: Int? = if (showButton) R.string.ok else null,
        @StringRes var secondaryButtonTextRes: Int? = null) {
    LOADING(showLoading = true, messageResID = R.string.loading_bonds_message),
    CONNECTING(showLoading = true, messageResID = R.string.checking_if_bond_is_online),
    READ_SLEEVE(imageResID = R.drawable.ic_circle_exclamation_yellow, titleResID = R.string.ops_wrong_code, subtitleResID = R.string.sleeve_read_message, showButton = true),
    WRONG_CONFIG_WIFI(imageResID = R.drawable.ic_circle_exclamation_red, titleResID = R.string.different_bond_config_wifi, subtitleResID = R.string.wrong_config_wifi_message, showButton = true),
    DEVICE_NOT_FOUND(imageResID = R.drawable.ic_circle_exclamation_red, titleResID = R.string.device_not_found, subtitleResID = R.string.device_removed_or_wrong_user, showButton = true),
    ERROR(imageResID = R.drawable.ic_circle_exclamation_red, titleResID = R.string.default_error_message, showButton = true)
}
