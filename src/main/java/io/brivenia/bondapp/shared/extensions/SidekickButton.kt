/*
 * Names for the buttons of a Sidekick remote, giving each one a display name and, where one
 * exists, the name of its LED light.
 */
package io.brivenia.bondapp.shared.extensions

enum class SidekickButton {
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    STOP,
    UP,
    DOWN,
    CAL;

    /**
     * Only the five numbered buttons and STOP have an LED name; UP, DOWN and CAL give null.
     */
    val ledLightName: String?
        get() = when (this) {
            ONE -> "LED Light 1"
            TWO -> "LED Light 2"
            THREE -> "LED Light 3"
            FOUR -> "LED Light 4"
            FIVE -> "LED Light 5"
            STOP -> "LED Light Stop"
            UP -> null
            DOWN -> null
            CAL -> null
        }

    /**
     * Every button has a display label.
     */
    val buttonName: String
        get() = when (this) {
            ONE -> "One"
            TWO -> "Two"
            THREE -> "Three"
            FOUR -> "Four"
            FIVE -> "Five"
            STOP -> "Stop"
            UP -> "Up"
            DOWN -> "Down"
            CAL -> "Cal"
        }
}
