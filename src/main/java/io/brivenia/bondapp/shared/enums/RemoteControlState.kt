package io.brivenia.bondapp.shared.enums

/**
 * Defines the state of "Remote control".
 */
enum class RemoteControlState {
    /**
     * Declaration order gives ACTIVE ordinal 0 and INACTIVE ordinal 1.
     */
    ACTIVE,
    INACTIVE
}
