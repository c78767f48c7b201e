package io.brivenia.bondapp.modules.commons.lists.common

/**
 * Exposes items grouped into sections and maps a flat adapter position to its section or item.
 */
interface CommonList {
    val sectionedItems: List<List<CommonListItem>>
    fun sectionFromItemInPosition(position: Int): List<CommonListItem>
    fun itemInPosition(position: Int): CommonListItem?
}
