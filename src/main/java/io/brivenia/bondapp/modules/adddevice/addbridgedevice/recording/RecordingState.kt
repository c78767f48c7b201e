/*
 * Phases that a recording session reports to its screen. fromString needs the exact constant name
 * and throws IllegalArgumentException otherwise.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording

enum class RecordingState {
    LOADING,
    SCANNING,
    CHECKING_RESULT,
    CANCELLING,
    ERROR,
    TIMEOUT,
    WRONG_SIGNAL,
    COMMAND_CREATED,
    FOUND_REMOTE;

    companion object {
        fun fromString(string: String): RecordingState {
            return valueOf(string)
        }
    }
}
