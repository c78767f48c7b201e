/*
 * Carries no data; code tells the steps apart by the constant alone.
 */
package io.brivenia.bondapp.shared.enums

/**
 * Steps of the shade slider setup screen, in the order they are shown.
 */
enum class ShadeSliderSetupState {
    PREPARE,
    OPEN_INSTRUCTIONS,
    OPENING
}
