/*
 * Keeps at most one active recording session and reports its progress to PinpointHelper. The start
 * methods build a new session and replace any existing one. Setters change the active session
 * under one shared lock and do nothing when no session exists. The logging methods copy the
 * session while holding the lock and call PinpointHelper only after releasing it. complete and
 * giveUp also drop the session, so later setters do nothing until another start call.
 */
package io.brivenia.bondapp.shared.analytics

import brivenia.io.bondcommons.BondLogger

object RecordingSessionManager {
    /**
     * This is the only shared state; null means no recording is in progress.
     */
    private var activeSession: RecordingSession? = null
    private val lock = Any()

    /**
     * Any previous session is overwritten without a give-up event, so its data is never logged.
     * The optional counts stay null when the caller does not know them.
     */
    fun startSession(deviceType: String, isFirstCf: Boolean? = null, priorCfCount: Int? = null): RecordingSession {
        val session: RecordingSession
        synchronized(lock) {
            session = RecordingSession(deviceType = deviceType, isFirstCf = isFirstCf, priorCfCount = priorCfCount)
            activeSession = session
            BondLogger.logDebug("Started recording session ${session.sessionID} for $deviceType")
        }
        // Called outside the lock so analytics work never blocks other callers; this passes the
        // live session, not a copy.
        PinpointHelper.logRecordingStarted(session)
        return session
    }

    /**
     * Starts a recording session that originates from settings,
     * with device and command already chosen.
     */
    fun startSettingsRecording(deviceType: String, deviceID: String, bondID: String,
                                bridgeModel: String?, bridgeFw: String?,
                                priorCommandCount: Int, commandAction: String,
                                commandArgument: String?): RecordingSession {
        val session: RecordingSession
        synchronized(lock) {
            session = RecordingSession(deviceType = deviceType)
            session.source = "settings"
            session.deviceID = deviceID
            session.bondID = bondID
            session.bridgeModel = bridgeModel
            session.bridgeFw = bridgeFw
            session.priorCommandCount = priorCommandCount
            session.commandAction = commandAction
            session.commandArgument = commandArgument
            session.updateStep(RecordingStep.EditCommands) // entry point
            // Published only after every field is set, so getSession never returns a half-filled
            // settings session.
            activeSession = session
            BondLogger.logDebug("Started settings recording session ${session.sessionID} for $deviceType")
        }
        PinpointHelper.logRecordingStarted(session)
        return session
    }

    /**
     * Returns the live object rather than a copy, so a caller reads its fields without holding the
     * lock.
     */
    fun getSession(): RecordingSession? {
        synchronized(lock) {
            return activeSession
        }
    }

    fun updateStep(step: RecordingStep) {
        synchronized(lock) {
            activeSession?.updateStep(step)
        }
    }

    fun logStep(action: String, step: RecordingStep? = null) {
        val session: RecordingSession?
        synchronized(lock) {
            // The step is applied before the copy, so the logged snapshot already shows the new
            // step.
            if (step != null) activeSession?.updateStep(step)
            session = activeSession?.copy() // snapshot
        }
        session?.let { PinpointHelper.logRecordingStep(it, action) }
    }

    fun setBond(bondID: String, bridgeModel: String?, bridgeFw: String?) {
        synchronized(lock) {
            activeSession?.apply {
                this.bondID = bondID
                this.bridgeModel = bridgeModel
                this.bridgeFw = bridgeFw
                updateStep(RecordingStep.ChooseBond)
            }
        }
    }

    fun setDevice(deviceID: String) {
        synchronized(lock) {
            activeSession?.apply {
                this.deviceID = deviceID
                updateStep(RecordingStep.SetupInfo)
            }
        }
    }

    fun setSearchSettings(searchDatabase: Boolean?, signalType: String?) {
        synchronized(lock) {
            activeSession?.apply {
                // A null argument keeps the existing value instead of clearing it, unlike
                // setCommand, which stores a null argument as given.
                searchDatabase?.let { this.searchDatabase = it }
                signalType?.let { this.signalType = it }
            }
        }
    }

    fun setCommand(action: String, argument: String?) {
        synchronized(lock) {
            activeSession?.apply {
                commandAction = action
                commandArgument = argument
            }
        }
    }

    fun setSignalFingerprint(frequencyKHz: Int?, modulation: String?, encoding: String?) {
        synchronized(lock) {
            activeSession?.apply {
                frequencyKHz?.let { this.signalFrequency = it }
                modulation?.let { this.signalModulation = it }
                encoding?.let { this.signalEncoding = it }
            }
        }
    }

    fun setMatchedRemoteID(remoteID: String) {
        synchronized(lock) {
            activeSession?.matchedRemoteID = remoteID
        }
    }

    fun setCfCounts(priorCfCount: Int, isFirstCf: Boolean) {
        synchronized(lock) {
            activeSession?.apply {
                this.priorCfCount = priorCfCount
                this.isFirstCf = isFirstCf
            }
        }
    }

    fun setResultCount(count: Int) {
        synchronized(lock) {
            activeSession?.resultCount = count
        }
    }

    fun incrementTested() {
        synchronized(lock) {
            // With no session, the elvis yields 1 but the safe-call assignment is skipped, so
            // nothing is stored; otherwise a count of 2 becomes 3.
            activeSession?.testedCount = (activeSession?.testedCount ?: 0) + 1
        }
    }

    fun markContactedSupport() {
        synchronized(lock) {
            activeSession?.contactedSupport = true
        }
    }

    fun recordError(errorValue: String) {
        val session: RecordingSession?
        synchronized(lock) {
            activeSession?.apply {
                lastError = errorValue
                // Grows by one per recorded error, so two errors leave it two above its starting
                // value.
                attemptNumber = (attemptNumber) + 1
                updateStep(RecordingStep.Errored)
            }
            // Copied after the Errored step is set, so the log shows Errored; the session stays
            // active so further steps and retries can follow.
            session = activeSession?.copy()
        }
        session?.let { PinpointHelper.logRecordingError(it) }
    }

    fun complete(successPath: String) {
        val session: RecordingSession?
        synchronized(lock) {
            activeSession?.apply {
                this.successPath = successPath
                updateStep(RecordingStep.Completed)
            }
            // The copy must come before nulling the session; afterwards there would be nothing
            // left to log.
            session = activeSession?.copy()
            activeSession = null // session ends on success
        }
        session?.let { PinpointHelper.logRecordingCompleted(it) }
    }

    fun giveUp() {
        val session: RecordingSession?
        synchronized(lock) {
            // The step is not changed here, so the logged copy keeps the last step the user
            // reached.
            session = activeSession?.copy()
            activeSession = null
        }
        session?.let { PinpointHelper.logRecordingGaveUp(it) }
    }

    /**
     * Drops the session without any analytics event, unlike complete and giveUp.
     */
    fun clear() {
        synchronized(lock) {
            activeSession = null
        }
    }
}
