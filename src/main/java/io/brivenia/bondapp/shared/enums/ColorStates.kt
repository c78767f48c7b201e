/*
 * Holds Android view-state sets for building state-based colours. A negated attribute, as in
 * DISABLED, matches when that state is absent.
 */
package io.brivenia.bondapp.shared.enums

enum class ColorStates(val value: IntArray) {
    ENABLED(intArrayOf(android.R.attr.state_enabled)),
    DISABLED(intArrayOf(-android.R.attr.state_enabled)),
    UNCHECKED(intArrayOf(-android.R.attr.state_checked)),
    PRESSED(intArrayOf(android.R.attr.state_pressed)),
    ACTIVATED(intArrayOf(android.R.attr.state_activated)),
    DEACTIVATED(intArrayOf(-android.R.attr.state_activated))
}
