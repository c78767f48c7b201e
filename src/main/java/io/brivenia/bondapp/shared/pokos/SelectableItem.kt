/*
 * Wraps any item with mutable selected, enabled and subtitle state, defaulting to unselected and
 * enabled.
 */
package io.brivenia.bondapp.shared.pokos

data class SelectableItem<T>(
    var item: T,
    var isSelected: Boolean = false,
    var isEnabled: Boolean = true,
    var subtitle: CharSequence? = null
)
