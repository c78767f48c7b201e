package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter

/**
 * Returns the branding string for a transmitter, read from the
 * "branding_profile" property of its device parameters.
 *
 * @return The branding string, or null if unset or blank.
 */
fun SupportedDeviceTransmitter.getBrandingProfile(): String? =
    (deviceParams?.properties?.get("branding_profile") as? String)?.takeIf { it.isNotBlank() }
