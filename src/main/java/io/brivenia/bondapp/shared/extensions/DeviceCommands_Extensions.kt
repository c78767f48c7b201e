/*
 * Compares device commands and picks the category label shown for a command.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceSubtype

/**
 * Matches on action and on the argument's string form, with a null argument equal to an empty one,
 * so 50 and "50" count as the same command.
 */
fun DeviceCommand.isSameCommand(other: DeviceCommand): Boolean {
    return action == other.action && (argument?.toString() ?: "") == (other.argument?.toString() ?: "")
}

fun DeviceCommand.getCategory(appContext: Context, subtypes: List<DeviceSubtype>? = null) : String {
    // "Shades" gets a subtype-specific label only when the subtypes collapse to exactly one
    // distinct value.
    if (categoryName == "Shades" && subtypes != null) {
        val uniqueSubtypes = subtypes.distinct()
        if (uniqueSubtypes.size == 1) {
            return appContext.getString(uniqueSubtypes.first().remoteCategoryRes)
        }
    }

    return categoryName?.localizeRc(appContext) ?: run { appContext.getString(R.string.other) }
}
