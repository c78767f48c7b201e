/*
 * Maps a recording state to the string sent with analytics events and support tags; any state
 * other than TIMEOUT or WRONG_SIGNAL, null included, becomes COMMUNICATION.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.error

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingState

enum class RecordingErrorType(val analyticsValue: String) {
  TIMEOUT("timeout"),
  WRONG_SIGNAL("wrong_signal"),
  COMMUNICATION("communication");

  companion object {
    fun from(state: RecordingState?): RecordingErrorType {
      return when (state) {
        RecordingState.TIMEOUT -> TIMEOUT
        RecordingState.WRONG_SIGNAL -> WRONG_SIGNAL
        else -> COMMUNICATION
      }
    }
  }
}
