package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.DeviceTechnology

/**
 * Returns `deviceBrandingProfile` if it is present and non-blank.
 */
val DeviceTechnology.brandingProfile: String?
    get() = deviceBrandingProfile.takeIf { !it.isNullOrBlank() }
