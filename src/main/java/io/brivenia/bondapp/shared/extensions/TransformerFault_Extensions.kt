package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.TransformerFault

/**
 * Returns the display title for the transformer fault, where `null` means the normal stable transformer state.
 *
 * @receiver The transformer fault or `null` for the stable transformer state.
 * @return String resource id for the display title.
 */
fun TransformerFault?.getDisplayTitle(): Int {
    // The when covers null and every fault, so no else is needed. A new TransformerFault must be
    // added to all three mappings.
    return when (this) {
        null -> R.string.stable
        TransformerFault.OVERLOAD_WARNING -> R.string.warning
        // Shutdown and short share the "fault" title and icon and differ only by subtitle.
        TransformerFault.OVERLOAD_SHUTDOWN -> R.string.fault
        TransformerFault.OVERLOAD_SHORT -> R.string.fault
    }
}

/**
 * Returns the display subtitle for the transformer fault.
 * The stable state has no subtitle.
 *
 * @receiver The transformer fault or `null` for the stable transformer state.
 * @return String resource id for the display subtitle, or `null` when no subtitle should be shown.
 */
fun TransformerFault?.getDisplaySubtitle(): Int? {
    return when (this) {
        // The stable state shows a title and icon but no subtitle.
        null -> null
        TransformerFault.OVERLOAD_WARNING -> R.string.output_nearing_overload
        TransformerFault.OVERLOAD_SHUTDOWN -> R.string.output_shut_down_overload
        TransformerFault.OVERLOAD_SHORT -> R.string.output_shut_down_short
    }
}

/**
 * Returns the icon associated with the transformer fault.
 *
 * @receiver The transformer fault or `null` for the stable transformer state.
 * @return Drawable resource id for the transformer state icon.
 */
fun TransformerFault?.getIconRes(): Int {
    return when (this) {
        null -> R.drawable.ic_power_stable
        TransformerFault.OVERLOAD_WARNING -> R.drawable.ic_power_warning
        TransformerFault.OVERLOAD_SHUTDOWN -> R.drawable.ic_power_fault
        TransformerFault.OVERLOAD_SHORT -> R.drawable.ic_power_fault
    }
}
