package io.brivenia.bondapp.shared.analytics

import java.util.UUID

import brivenia.io.bondcommons.enums.FirmwareSource

/**
 * Represents an active firmware upgrade analytics session.
 * Tracks the firmware upgrade lifecycle from start to completion.
 */
data class FirmwareUpgradeSession(
    val sessionID: String = UUID.randomUUID().toString(),
    val bondID: String,
    var mode: FirmwareSource,

    var currentStep: FirmwareUpgradeStep = FirmwareUpgradeStep.ScreenStarted,
    var fwTargetName: String? = null,
    var fwVersionSource: String? = null,
    var fwVersionTarget: String? = null,
    var fwVersionCurrent: String? = null,
    var fwVersionTargetUrl: String? = null,
    var lastKnownProgress: Double? = null,

    val startTime: Long = System.currentTimeMillis(),
    var lastStepTime: Long = System.currentTimeMillis()
) {
    /**
     * Update the current step and track timing.
     */
    fun updateStep(step: FirmwareUpgradeStep) {
        // Moving to a new step also restarts lastStepTime, so the step timing is measured from the
        // latest step.
        currentStep = step
        lastStepTime = System.currentTimeMillis()
    }

    /**
     * Update firmware version information.
     */
    fun updateVersionInfo(
        fwTargetName: String? = null,
        fwVersionSource: String? = null,
        fwVersionTarget: String? = null,
        fwVersionCurrent: String? = null,
        fwVersionTargetUrl: String? = null
    ) {
        // Null arguments leave the existing values unchanged, so this method can never clear a
        // field.
        fwTargetName?.let { this.fwTargetName = it }
        fwVersionSource?.let { this.fwVersionSource = it }
        fwVersionTarget?.let { this.fwVersionTarget = it }
        fwVersionCurrent?.let { this.fwVersionCurrent = it }
        fwVersionTargetUrl?.let { this.fwVersionTargetUrl = it }
    }

    /**
     * Calculate duration since session started.
     */
    fun getDurationSeconds(): Int {
        // Integer division truncates, so 1999 ms gives 1. This uses wall-clock time, so a system
        // clock change shifts the result.
        return ((System.currentTimeMillis() - startTime) / 1000).toInt()
    }

    /**
     * Check if this session has reached a terminal step.
     */
    fun isComplete(): Boolean {
        // Terminal status comes entirely from the step's own isTerminalState rule.
        return currentStep.isTerminalState
    }
}
