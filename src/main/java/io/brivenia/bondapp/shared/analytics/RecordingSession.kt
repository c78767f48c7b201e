package io.brivenia.bondapp.shared.analytics

import java.util.UUID

/**
 * Tracks the state of a signal recording session
 */
data class RecordingSession(
    /** Unique identifier for this recording session */
    val sessionID: String = UUID.randomUUID().toString(),

    /** Device type (fan, light, shutter, fireplace, AC, etc.) */
    var deviceType: String,

    /** Current step in the recording flow */
    var currentStep: RecordingStep = RecordingStep.CheckSmart,

    /** Source of recording (add_device or settings) */
    var source: String = SOURCE_ADD_DEVICE,

    /** Attempt number for this device type */
    var attemptNumber: Int = 0,

    /** Bond Bridge ID */
    var bondID: String? = null,

    /** Bond Fingerprint device ID */
    var deviceID: String? = null,

    /** Bridge model (BD4, BD5, etc.) */
    var bridgeModel: String? = null,

    /** Bridge firmware version (optional) */
    var bridgeFw: String? = null,

    /** Whether remote match search was used (true) or manual mode (false) */
    var searchDatabase: Boolean? = null,

    /** Signal type (Raw or Command) */
    var signalType: String? = null,

    /** Command action when RFCommand (turn_on, shutter_open, etc.) */
    var commandAction: String? = null,

    /** Command argument if action requires one (e.g., set_tilt value) */
    var commandArgument: String? = null,

    /** Raw signal frequency in Hz */
    var signalFrequency: Int? = null,

    /** Raw signal modulation (OOK, FSK, etc.) */
    var signalModulation: String? = null,

    /** Raw signal encoding (PWM, Manchester, etc.) */
    var signalEncoding: String? = null,

    /** Matched remote ID from token search */
    var matchedRemoteID: String? = null,

    /** Whether this CF is for a device model never used before */
    var isFirstCf: Boolean? = null,

    /** Prior CF count for this brand + deviceType */
    var priorCfCount: Int? = null,

    /** Total RFCommand count for this brand + deviceType + commandAction */
    var priorCommandCount: Int? = null,

    /** Number of signals initially recorded */
    var resultCount: Int? = null,

    /** Number of commands tested */
    var testedCount: Int = 0,

    /** Whether user contacted support */
    var contactedSupport: Boolean = false,

    /** Last error raw value */
    var lastError: String? = null,

    /** Result path: Success, Failure, or Quit */
    var successPath: String? = null,

    /** Session start timestamp */
    val startTime: Long = System.currentTimeMillis(),

    /** Last step update timestamp */
    var lastStepTime: Long = System.currentTimeMillis()
) {
    /**
     * Values for source, which defaults to SOURCE_ADD_DEVICE. Since source is a plain String,
     * other values are not rejected.
     */
    companion object {
        const val SOURCE_ADD_DEVICE = "add_device"
        const val SOURCE_SETTINGS = "settings"
    }

    /**
     * Sets the step and its timestamp together, so lastStepTime marks when the current step was
     * entered. Assigning currentStep directly leaves lastStepTime stale.
     */
    fun updateStep(step: RecordingStep) {
        currentStep = step
        lastStepTime = System.currentTimeMillis()
    }

    /**
     * Whole seconds since startTime, not since the last step; integer division truncates, so 2999
     * ms gives 2. A copy() keeps startTime, so copies report the same session's duration.
     */
    fun getDurationSeconds(): Int =
        ((System.currentTimeMillis() - startTime) / 1000).toInt()

    /**
     * Completion rests only on the step's own terminal flag; the session adds no rule of its own.
     */
    fun isComplete(): Boolean = currentStep.isTerminalState
}
