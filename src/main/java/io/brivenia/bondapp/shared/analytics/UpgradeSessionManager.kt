package io.brivenia.bondapp.shared.analytics

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.FirmwareSource

/**
 * Thread-safe singleton for managing per-device firmware upgrade sessions.
 * Keeps one session per bond ID, so several devices can be upgraded at the same time.
 *
 * Usage:
 * 1. Call startSession(bondID, mode) when upgrade flow is initiated
 * 2. Call updateStep(bondID, FirmwareUpgradeStep.X) as upgrade progresses
 * 3. Call completeUpgrade(bondID) on success, logUpgradeError(bondID, ...) on failure,
 *    cancelUpgrade(bondID) on cancellation
 */
object UpgradeSessionManager {

    /**
     * Guards every read and write of activeSessions. The map itself is a plain mutable map.
     */
    private val lock = Any()
    /**
     * Holds at most one session per bondID, and a later startSession replaces the earlier one.
     */
    private val activeSessions = mutableMapOf<String, FirmwareUpgradeSession>()

    /**
     * Start a new upgrade session for a device.
     *
     * @param bondID Device bond ID
     * @param mode Firmware source of the upgrade
     * @return Newly created FirmwareUpgradeSession
     */
    fun startSession(
        bondID: String,
        mode: FirmwareSource,
        fwTargetName: String? = null,
        fwVersionSource: String? = null,
        fwVersionTarget: String? = null,
        fwVersionTargetUrl: String? = null
    ): FirmwareUpgradeSession {
        // The lock covers only the map update. The screen-started event is logged after the lock
        // is released.
        val session = synchronized(lock) {
            if (activeSessions.containsKey(bondID)) {
                // The old session is dropped without any completed, canceled or skipped event
                // being logged for it.
                BondLogger.logDebug("Session already exists for bondID: $bondID. Overwriting with new session.")
            }

            val session = FirmwareUpgradeSession(
                bondID = bondID,
                mode = mode,
                fwTargetName = fwTargetName,
                fwVersionSource = fwVersionSource,
                fwVersionTarget = fwVersionTarget,
                fwVersionTargetUrl = fwVersionTargetUrl
            )

            activeSessions[bondID] = session
            BondLogger.logDebug("Started firmware upgrade session for bondID: $bondID, sessionID: ${session.sessionID}")

            session
        }

        // Log screen started event
        PinpointHelper.logFWUpgradeScreenStarted(bondID)

        // This is the instance stored in the map, so later updates through the manager change it
        // too.
        return session
    }

    /**
     * Start firmware upgrade - marks the transition from screen viewing to actual upgrade
     * and logs the upgrade started event.
     *
     * If no session exists, this will create one.
     *
     * @param bondID Device bond ID
     * @param mode Firmware source of the upgrade
     * @param fwTargetName Product name of target firmware
     * @param fwVersionSource Source firmware version (current version being upgraded from)
     * @param fwVersionTarget Target firmware version (version being upgraded to)
     * @param fwVersionTargetUrl Target firmware download URL
     */
    fun startUpgrade(
        bondID: String,
        mode: FirmwareSource,
        fwTargetName: String? = null,
        fwVersionSource: String? = null,
        fwVersionTarget: String? = null,
        fwVersionTargetUrl: String? = null
    ) {
        // When no session exists, startUpgrade creates one but does not log the screen-started
        // event that startSession logs.
        synchronized(lock) {
            var session = activeSessions[bondID]
            // An existing session object is reused and updated in place rather than replaced.
            if (session != null) {
                // Update session mode and version info
                session.mode = mode
                session.updateVersionInfo(
                    fwTargetName = fwTargetName,
                    fwVersionSource = fwVersionSource,
                    fwVersionTarget = fwVersionTarget,
                    fwVersionTargetUrl = fwVersionTargetUrl
                )
            } else {
                // Create new session if one doesn't exist
                session = FirmwareUpgradeSession(
                    bondID = bondID,
                    mode = mode,
                    fwTargetName = fwTargetName,
                    fwVersionSource = fwVersionSource,
                    fwVersionTarget = fwVersionTarget,
                    fwVersionTargetUrl = fwVersionTargetUrl
                )
                activeSessions[bondID] = session
                BondLogger.logDebug("Created new session during startUpgrade for bondID: $bondID")
            }

            // Mark upgrade as started
            updateStepInternal(bondID, FirmwareUpgradeStep.UpgradeStarted)
        }

        // Log upgrade started event
        PinpointHelper.logFirmwareUpgradeStarted(
            mode = mode,
            bondID = bondID,
            fwTargetName = fwTargetName,
            fwVersionSource = fwVersionSource,
            fwVersionTarget = fwVersionTarget,
            fwVersionTargetUrl = fwVersionTargetUrl
        )
    }

    /**
     * Get existing session for bondID.
     *
     * @param bondID Device bond ID
     * @return FirmwareUpgradeSession or null if no session exists
     */
    fun getSession(bondID: String): FirmwareUpgradeSession? {
        // Returns the stored instance itself, not a copy, and callers may use it after the lock is
        // released.
        synchronized(lock) {
            return activeSessions[bondID]
        }
    }

    /**
     * Check if an active session exists for bondID.
     *
     * @param bondID Device bond ID
     * @return true if session exists
     */
    fun hasActiveSession(bondID: String): Boolean {
        synchronized(lock) {
            return activeSessions.containsKey(bondID)
        }
    }

    /**
     * Update upgrade step for an existing session.
     *
     * @param bondID Device bond ID
     * @param step New upgrade step
     */
    fun updateStep(bondID: String, step: FirmwareUpgradeStep) {
        synchronized(lock) {
            updateStepInternal(bondID, step)
        }
    }

    /**
     * Updates the step of a session; callers must hold the lock.
     */
    private fun updateStepInternal(bondID: String, step: FirmwareUpgradeStep) {
        // A missing session makes this a no-op with a debug log. The step is then lost and no
        // exception is thrown.
        val session = activeSessions[bondID] ?: run {
            BondLogger.logDebug("No active session found for bondID: $bondID when updating step")
            return
        }

        session.updateStep(step)

        // Update last known progress from Updating step
        if (step is FirmwareUpgradeStep.Updating) {
            // Only Updating steps change lastKnownProgress. Every other step, including Failed,
            // leaves the last value in place.
            session.lastKnownProgress = step.progress
            BondLogger.logDebug("Updated session step for bondID: $bondID to: ${step.name} (progress: ${step.progress})")
        } else {
            BondLogger.logDebug("Updated session step for bondID: $bondID to: ${step.name}")
        }
    }

    /**
     * Update version information for an existing session.
     * Can be called at any point to populate or update version fields.
     *
     * @param bondID Device bond ID
     * @param fwTargetName Product name of target firmware
     * @param fwVersionSource Source firmware version
     * @param fwVersionTarget Target firmware version
     * @param fwVersionCurrent Current firmware version running on device
     * @param fwVersionTargetUrl Target firmware download URL
     */
    fun updateVersionInfo(
        bondID: String,
        fwTargetName: String? = null,
        fwVersionSource: String? = null,
        fwVersionTarget: String? = null,
        fwVersionCurrent: String? = null,
        fwVersionTargetUrl: String? = null
    ) {
        synchronized(lock) {
            val session = activeSessions[bondID]
            if (session == null) {
                BondLogger.logDebug("No active session found for bondID: $bondID when updating version info")
                return
            }

            session.updateVersionInfo(
                fwTargetName = fwTargetName,
                fwVersionSource = fwVersionSource,
                fwVersionTarget = fwVersionTarget,
                fwVersionCurrent = fwVersionCurrent,
                fwVersionTargetUrl = fwVersionTargetUrl
            )
        }
    }

    /**
     * Complete upgrade successfully and remove session.
     * Call this on upgrade success.
     *
     * @param bondID Device bond ID
     */
    fun completeUpgrade(bondID: String) {
        var session: FirmwareUpgradeSession? = null
        var duration = 0

        synchronized(lock) {
            session = activeSessions[bondID]
            if (session == null) {
                BondLogger.logDebug("No active session found for bondID: $bondID when completing")
                // This return leaves completeUpgrade itself, not only the synchronized block, and
                // the lock is released on the way out. No event is logged when no session exists.
                return
            }

            // Completed is recorded before the duration is read and the copy is taken, so the
            // logged snapshot carries the final step.
            updateStepInternal(bondID, FirmwareUpgradeStep.Completed)
            // Read before the session is removed from the map.
            duration = session!!.getDurationSeconds()
            // The copy is taken while the lock is held, so the event logged after the lock is
            // released reads the session as it stood at completion, with its Completed step.
            session = session!!.copy() // Copy before removing
            activeSessions.remove(bondID)
        }

        // Always true here, because the null case returned above. The !! is needed because a var
        // written inside the lambda is not smart-cast.
        if (session != null) {
            PinpointHelper.logFirmwareUpgradeCompleted(session!!)
            BondLogger.logDebug("Completed firmware upgrade for bondID: $bondID, duration: ${duration}s")
        }
    }

    /**
     * Cancel upgrade and remove session.
     * Call this when user cancels the upgrade.
     *
     * @param bondID Device bond ID
     * @param currentVersion Current firmware version running on device
     */
    fun cancelUpgrade(bondID: String, currentVersion: String? = null) {
        var session: FirmwareUpgradeSession? = null

        synchronized(lock) {
            session = activeSessions[bondID]
            if (session == null) {
                BondLogger.logDebug("No active session found for bondID: $bondID when canceling")
                return
            }

            updateStepInternal(bondID, FirmwareUpgradeStep.Canceled)
            // Snapshot taken under the lock with the Canceled step already set, then the entry is
            // removed.
            session = session!!.copy() // Copy before removing
            activeSessions.remove(bondID)
        }

        if (session != null) {
            PinpointHelper.logFirmwareUpgradeCanceled(session!!, currentVersion)
            BondLogger.logDebug("Canceled firmware upgrade for bondID: $bondID")
        }
    }

    /**
     * Skip upgrade and remove session.
     * Call this when user chooses to skip the upgrade.
     *
     * @param bondID Device bond ID
     * @param currentVersion Current firmware version running on device
     */
    fun skipUpgrade(bondID: String, currentVersion: String? = null) {
        var session: FirmwareUpgradeSession? = null

        synchronized(lock) {
            session = activeSessions[bondID]
            if (session == null) {
                BondLogger.logDebug("No active session found for bondID: $bondID when skipping")
                return
            }

            updateStepInternal(bondID, FirmwareUpgradeStep.Skipped)
            // Snapshot taken under the lock with the Skipped step already set, then the entry is
            // removed.
            session = session!!.copy() // Copy before removing
            activeSessions.remove(bondID)
        }

        if (session != null) {
            PinpointHelper.logFirmwareUpgradeSkipped(session!!, currentVersion)
            BondLogger.logDebug("Skipped firmware upgrade for bondID: $bondID")
        }
    }

    /**
     * Log upgrade error; the session is kept.
     * Call this on upgrade failure.
     *
     * @param bondID Device bond ID
     * @param stepName Step where error occurred (from FirmwareUpgradeStep.name or custom)
     * @param errorCode Numeric error code
     * @param errorMessage Error description
     * @param currentVersion Current firmware version running on device
     */
    fun logUpgradeError(
        bondID: String,
        stepName: String,
        errorCode: Int,
        errorMessage: String,
        currentVersion: String? = null
    ) {
        // The session stays in the map with a Failed step, so a later completeUpgrade,
        // cancelUpgrade or skipUpgrade can still close it. When no session exists, no error event
        // is logged either.
        synchronized(lock) {
            val session = activeSessions[bondID]
            if (session == null) {
                BondLogger.logDebug("No active session found for bondID: $bondID when logging error")
                return
            }

            updateStepInternal(
                bondID,
                FirmwareUpgradeStep.Failed(
                    stepName = stepName,
                    errorCode = errorCode,
                    errorMessage = errorMessage
                )
            )
        }

        // This event is built from the arguments, not from a session snapshot.
        PinpointHelper.logFirmwareUpgradeError(
            bondID = bondID,
            stepName = stepName,
            errorCode = errorCode,
            errorMessage = errorMessage,
            currentVersion = currentVersion
        )

        BondLogger.logDebug("Logged firmware upgrade error for bondID: $bondID, step: $stepName, error: $errorMessage")
    }

    /**
     * Remove the session of one device without logging an outcome.
     */
    fun clearSession(bondID: String) {
        synchronized(lock) {
            // Removes the entry without setting a final step or logging any Pinpoint event.
            if (activeSessions.remove(bondID) != null) {
                BondLogger.logDebug("Manually cleared session for bondID: $bondID")
            } else {
                BondLogger.logDebug("No session to clear for bondID: $bondID")
            }
        }
    }
}
