/*
 * One selectable entry in a card; a non-null error diverts its tap away from normal selection.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError

data class AddTypeCardItem(
    val cardItemType: AddTypeItemType,
    val span: Int,
    var error: BondSupportError? = null
)
