/*
 * Defines the look of a small status badge: a colour, an optional default text and an optional
 * background drawable for each style. It also picks a style from a firmware upgrade status.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

enum class BadgeStyle {
    ERROR,
    WARNING,
    HIDDEN,
    NEW;

    val badgeColor: Int
        get() = when (this) {
            ERROR -> R.color.orangey_red
            WARNING -> R.color.orangey_yellow
            HIDDEN -> R.color.transparent
            NEW -> R.color.azure
        }

    /**
     * Returns null only for HIDDEN, and background below does the same. Callers must therefore
     * handle a badge with no text or shape.
     */
    val defaultTextRes: Int?
        get() = when (this) {
            ERROR -> R.string.exclamation
            WARNING -> R.string.one_number
            HIDDEN -> null
            NEW -> R.string.new_word
        }

    val background: Int?
        get() = when (this) {
            ERROR -> R.drawable.bg_circle
            WARNING -> R.drawable.bg_circle
            NEW -> R.drawable.bg_round_corner_badge
            HIDDEN -> null
        }

    companion object {
        /**
         * An available upgrade gives a warning badge, a required one gives an error badge, and an
         * up-to-date device hides the badge.
         */
        fun fromUpgradeStatus(upgradableStatus: UpgradableStatus): BadgeStyle {
            return when (upgradableStatus) {
                is UpgradableStatus.UpgradeAvailable -> WARNING
                is UpgradableStatus.UpgradeRequired -> ERROR
                is UpgradableStatus.UpToDate -> HIDDEN
            }
        }
    }
}
