/*
 * Gives the action's subtitle only while the item is selected, and null otherwise.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.SelectableItem

fun SelectableItem<BondAction>.buildActionSubtitle(context: Context): CharSequence? {
    return if (this.isSelected) { item.buildSubtitle(context) } else { null }
}
