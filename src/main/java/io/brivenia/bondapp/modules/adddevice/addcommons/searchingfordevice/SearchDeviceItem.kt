/*
 * One search-list row, whose nullable fields are filled in according to its type.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class SearchDeviceItem(
    val bondID: String?,
    @StringRes val titleRes: Int?,
    val type: SearchDeviceType,
    @DrawableRes val iconRes: Int?
)
