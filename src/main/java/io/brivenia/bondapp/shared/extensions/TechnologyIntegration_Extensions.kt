/*
 * Builds a status label for a technology integration by checking the enabled flag before the
 * status, and falls back to a device count or the enabled text for any other status.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.TechnologyIntegration

fun TechnologyIntegration.statusLabel(context: Context): String {
    // A disabled integration shows the disabled text, whatever its status holds.
    if (!enabled) {
        return context.getString(R.string.disabled)
    }
    return when (status) {
        TechnologyIntegration.TechnologyIntegrationStatus.RESET -> context.getString(R.string.reset)
        TechnologyIntegration.TechnologyIntegrationStatus.RESOLVING -> context.getString(R.string.resolving_elipsis)
        TechnologyIntegration.TechnologyIntegrationStatus.CONNECTING -> context.getString(R.string.connecting_elipsis)
        TechnologyIntegration.TechnologyIntegrationStatus.CONNECTED -> context.getString(R.string.connected)
        else -> {
            // For a deviceCount of 3, the quantity string for 3 is followed by a space and the
            // discovered text; a null count falls back to the enabled text.
            deviceCount?.let { count ->
                "${context.resources.getQuantityString(R.plurals.x_devices, count, count)} ${
                    context.getString(
                        R.string.discovered
                    )
                }"
            } ?: context.getString(R.string.enabled)
        }
    }
}
