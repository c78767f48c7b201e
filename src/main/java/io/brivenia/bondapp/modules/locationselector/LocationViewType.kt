/*
 * Maps view type numbers to row kinds; unknown numbers fall back to ITEM.
 */
package io.brivenia.bondapp.modules.locationselector

enum class LocationViewType(val value: Int) {
    ITEM(0),
    HEADER(1),
    OTHER(2);

    companion object {
        fun from(value: Int) = values().associateBy { it.value }[value] ?: ITEM
    }
}
