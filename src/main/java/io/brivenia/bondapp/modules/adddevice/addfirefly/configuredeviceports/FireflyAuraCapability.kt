package io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports

import brivenia.io.bondcommons.extensions.compareVersionWith

/**
 * Decides which Aura wire configurations to offer for a Firefly, from the `auraModes` it advertises
 * and its firmware version.
 *
 * Single-white ([FireflyWireConfiguration.W]) is only offered when the firmware is at or after
 * [SINGLE_WHITE_FIX_VERSION], even if the device advertises it.
 */
object FireflyAuraCapability {

    /** First firmware version that drives single-white mode correctly. */
    const val SINGLE_WHITE_FIX_VERSION = "4.37.21"

    /** The configurations offered when the device advertises no modes. */
    val ALWAYS_AVAILABLE = listOf(
        FireflyWireConfiguration.RGB,
        FireflyWireConfiguration.RGBW,
        FireflyWireConfiguration.RGBWC
    )

    /**
     * The configurations to offer, in display order (2w → 3w → 4w → 5w → 6w). When the device
     * advertised an `auraModes` list we trust it, with single-white gated behind the fixed firmware;
     * when it didn't we fall back to [ALWAYS_AVAILABLE].
     *
     * [currentAuraUrlId] is the Aura mode the device is currently set to. If it resolves to a known
     * configuration and isn't already offered, it's added so the current setup is always selectable.
     */
    fun availableConfigurations(
        advertisedModes: List<String>?,
        firmwareVersion: String?,
        currentAuraUrlId: String? = null
    ): List<FireflyWireConfiguration> {
        // An empty list counts as no advertisement and falls back to ALWAYS_AVAILABLE. Filtering
        // over values() keeps the enum's declaration order, so the order of advertisedModes is
        // ignored. Unknown mode strings are dropped, and repeated ones still give one entry each.
        val base = if (!advertisedModes.isNullOrEmpty()) {
            // Trust the device's own advertisement, but gate single-white behind the fixed firmware.
            FireflyWireConfiguration.values().filter { cfg ->
                cfg.auraMode.value in advertisedModes &&
                        (cfg != FireflyWireConfiguration.W || drivesSingleWhiteCorrectly(firmwareVersion))
            }
        } else {
            // No advertised list: fall back to the default set.
            ALWAYS_AVAILABLE
        }

        // Always make the currently-set configuration selectable, in display order, even if it was
        // excluded above.
        val current = FireflyWireConfiguration.fromAuraMode(currentAuraUrlId) ?: return base
        // The current configuration bypasses the firmware gate. A device on old firmware that is
        // already set to W still gets W offered.
        if (current in base) return base
        // Re-filtering values() puts the current configuration in its ordered slot instead of
        // appending it. For example, base [RGB, RGBW] with current W gives [W, RGB, RGBW].
        return FireflyWireConfiguration.values().filter { it in base || it == current }
    }

    /** True when [firmwareVersion] is at or ahead of the firmware that made single-white correct. */
    fun drivesSingleWhiteCorrectly(firmwareVersion: String?): Boolean =
        !firmwareVersion.isNullOrEmpty() &&
                firmwareVersion.compareVersionWith(SINGLE_WHITE_FIX_VERSION) >= 0
}
