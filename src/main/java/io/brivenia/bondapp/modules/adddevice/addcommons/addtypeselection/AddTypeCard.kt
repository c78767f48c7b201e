/*
 * Holds one titled group of add-type entries, shown as one collapsible list row.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import androidx.annotation.StringRes

data class AddTypeCard(
    @StringRes val nameRes: Int,
    val items: List<AddTypeCardItem>,
    var isExpanded: Boolean = true
)
