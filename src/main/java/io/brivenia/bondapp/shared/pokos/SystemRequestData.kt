/*
 * Resource IDs for an icon, title, description and buttons; the secondary button defaults to
 * R.string.cancel and may be null.
 */
package io.brivenia.bondapp.shared.pokos

import io.brivenia.bondapp.R

data class SystemRequestData(
        val iconRes: Int,
        val titleRes: Int,
        val descriptionRes: Int,
        val primaryButtonRes: Int,
        val secondaryButtonRes: Int? = R.string.cancel
)
