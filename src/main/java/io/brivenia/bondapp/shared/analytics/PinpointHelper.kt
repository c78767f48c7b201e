package io.brivenia.bondapp.shared.analytics

import android.content.Context

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent
import com.amazonaws.regions.Regions

import io.brivenia.bondapp.shared.enums.AnalyticsCategories

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.FirmwareSource
import io.brivenia.bondbackend.helpers.ConnectivityHelper

object PinpointHelper: AnalyticsClient {
    private const val PINPOINT_APP_ID = "YOUR_PINPOINT_APP_ID"
    private const val IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID"
    private val AWS_REGION = Regions.US_EAST_1

    private var userID: String = "unknown"

    /**
     * Every log method reads this, so calling any of them before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pinpointManager: PinpointManager

    fun setup(context: Context, appVersion: String) {
        BondLogger.logDebug("Setup PinpointHelper")

        // The credentials come from the identity pool. The pool and Pinpoint must use the same
        // AWS_REGION passed to both.
        val credentialsProvider = CognitoCachingCredentialsProvider(
            context,
            IDENTITY_POOL_ID,
            AWS_REGION
        )

        val config = PinpointConfiguration(
            context,
            PINPOINT_APP_ID,
            AWS_REGION,
            credentialsProvider
        )

        pinpointManager = PinpointManager(config)

        // A global attribute is attached to every event this client creates, so each event carries
        // appVersion without adding it itself.
        pinpointManager.analyticsClient.addGlobalAttribute(
            "appVersion",
            appVersion
        )
    }

    fun submitEvents() {
        // Submit any pending events if we have internet connectivity
        if (ConnectivityHelper.isConnectedToInternet()) {
            // When offline, this does nothing and recorded events stay queued.
            pinpointManager.analyticsClient.submitEvents()
        }
    }

    override fun setUserID(userID: String?) {
        // A null id resets the value to "unknown", so user_id is never absent from an event.
        PinpointHelper.userID = userID ?: "unknown"
    }

    /**
     * Log an event when the user views the FW Upgrade info screen
     *
     * @param bondID The BondId whose session will be logged
     */
    fun logFWUpgradeScreenStarted(bondID: String) {
        // The screen event carries only the session fields, with no firmware metadata.
        saveOrSubmitEvent(
            createFirmwareUpdateEvent(
                "screen_started",
                UpgradeSessionManager.getSession(bondID),
                addFWInfo = false
            )
        )
    }

    /**
     * Logs an event when a firmware upgrade starts
     *
     * @param  mode The upgrade mode
     * @param  bondID The device's BondId (or BridgeID if the update is for a Bridge)
     * @param fwTargetName The name of what's being updated
     * @param fwVersionSource The version we're updating from
     * @param fwVersionTarget The version we're updating to
     * @param fwVersionTargetUrl The url when we're getting the version file remotely
     */
    fun logFirmwareUpgradeStarted(mode: FirmwareSource, bondID: String, fwTargetName: String?,
                                  fwVersionSource: String?,
                                  fwVersionTarget: String?,
                                  fwVersionTargetUrl: String?) {
        // The firmware attributes come from the session stored for bondID, not from this method's
        // other arguments. If no session is found, the mode, ids and step are sent as "unknown".
        saveOrSubmitEvent(
            createFirmwareUpdateEvent(
                "start",
                UpgradeSessionManager.getSession(bondID)
            )
        )
    }

    /**
     * Logs an event when firmware upgrade is completed
     *
     * @param session: The upgrade session to log
     */
    fun logFirmwareUpgradeCompleted(session: FirmwareUpgradeSession?) {
        val event = pinpointManager.analyticsClient.createEvent(AnalyticsCategories.FW_UPGRADE.description)
        event.addAttribute("event_action", "success")
        addDefaultAttributesToEvent(event, session)
        // The default addFWInfo = true applies, so success events are the ones that carry source,
        // target and URL.
        saveOrSubmitEvent(event)
    }

    /**
     * Logs an event when error occurs during firmware upgrade
     *
     * @param bondID The BondId whose session will be logged
     * @param stepName: The step where the error occurred
     * @param errorCode: The error code
     * @param errorMessage: Description of the error
     * @param currentVersion: The firmware version that was on the device when the error occurred.
     *                       Null if this info is not known.
     */
    fun logFirmwareUpgradeError(bondID: String, stepName: String, errorCode: Int, errorMessage: String, currentVersion: String? = null) {
        // This may be null. The defaults then fill in "unknown" for the session fields.
        val session = UpgradeSessionManager.getSession(bondID)
        val event = pinpointManager.analyticsClient.createEvent(AnalyticsCategories.FW_UPGRADE.description)
        event.addAttribute("event_action", "error")
        event.addAttribute("step_name", stepName)
        // Pinpoint attributes are strings, so the code is converted with toString(). For example,
        // -5 is sent as "-5".
        event.addAttribute("fw_error_code", errorCode.toString())
        event.addAttribute("fw_error_message", errorMessage)

        if (currentVersion != null)
            event.addAttribute("fw_current", currentVersion)

        // Track progress at the time of the error
        if (session?.lastKnownProgress != null)
            event.addAttribute("progress", session.lastKnownProgress.toString())

        BondLogger.logDebug("logFirmwareUpgradeError - STEP: $stepName, ERROR: $errorMessage")
        // The firmware metadata is left out of error events. Only fw_current, when given,
        // describes the version.
        addDefaultAttributesToEvent(event, session, addFWInfo = false)
        saveOrSubmitEvent(event)
    }

    /**
     * Logs an event when firmware upgrade is canceled
     */
    fun logFirmwareUpgradeCanceled(session: FirmwareUpgradeSession?, currentVersion: String? = null) {
        val event = pinpointManager.analyticsClient.createEvent(AnalyticsCategories.FW_UPGRADE.description)
        event.addAttribute("event_action", "canceled")

        if (currentVersion != null)
            event.addAttribute("fw_current", currentVersion)

        addDefaultAttributesToEvent(event, session, addFWInfo = false)
        saveOrSubmitEvent(event)
    }

    /**
     * Logs an event when firmware upgrade is skipped
     *
     * @param session The upgrade session to log
     * @param currentVersion The firmware version that was on the device when the FW upgrade was skipped.
     *                       Null if this info is not known.
     */
    fun logFirmwareUpgradeSkipped(session: FirmwareUpgradeSession?, currentVersion: String? = null) {
        val event = pinpointManager.analyticsClient.createEvent(AnalyticsCategories.FW_UPGRADE.description)
        event.addAttribute("event_action", "skipped")

        if (currentVersion != null)
            event.addAttribute("fw_current", currentVersion)

        addDefaultAttributesToEvent(event, session, addFWInfo = false)
        saveOrSubmitEvent(event)
    }

    //================================================================
    // Analytics Helpers
    //================================================================

    /**
     * Creates a new event for firmware upgrade analytics with standard attributes
     * 
     * @param action The event action (start, error, etc.)
     * @param session The upgrade session to log
     * @param addFWInfo Whether the firmware metadata is added to the event
     * @return A fully configured AnalyticsEvent
     */
    private fun createFirmwareUpdateEvent(action: String, session: FirmwareUpgradeSession?, addFWInfo: Boolean = true): AnalyticsEvent {
        val event = pinpointManager.analyticsClient.createEvent(AnalyticsCategories.FW_UPGRADE.description)
        event.addAttribute("event_action", action)
        addDefaultAttributesToEvent(event, session, addFWInfo)
        return event
    }

    /**
     * Adds standard firmware upgrade attributes to any event
     *
     * @param event The event to add attributes to
     * @param session The upgrade session to log
     * @param addFWInfo Whether the firmware metadata is added to the event
     */
    private fun addDefaultAttributesToEvent(event: AnalyticsEvent, session: FirmwareUpgradeSession?, addFWInfo: Boolean = true) {
        // The screen_name key is omitted while no screen is current.
        AnalyticsHelper.currentScreen?.let { event.addAttribute("screen_name", it) }
        addUserAttributes(event)
        // This is wall-clock time on the device, in milliseconds, sent as a string.
        event.addAttribute("timestamp", System.currentTimeMillis().toString())

        // With no session, the four keys are still sent as "unknown", so every firmware event
        // carries the same set of keys.
        if (session != null) {
            // The enum name is lowercased, so an entry named FOO_BAR is sent as "foo_bar".
            event.addAttribute("fw_upgrade_mode", session.mode.name.lowercase())
            event.addAttribute("bond_id", session.bondID)
            event.addAttribute("session_id", session.sessionID)
            event.addAttribute("current_step", session.currentStep.name)

            if (addFWInfo)
                addFirmwareAttributes(event, session)
        } else {
            // Add default values if no session
            event.addAttribute("fw_upgrade_mode", "unknown")
            event.addAttribute("bond_id", "unknown")
            event.addAttribute("session_id", "unknown")
            event.addAttribute("current_step", "unknown")
        }
    }

    /**
     * Adds user information to event attributes
     */
    private fun addUserAttributes(event: AnalyticsEvent) {
        AnalyticsHelper.userEmail?.let { event.addAttribute("user_email", it) }
        // user_id is always sent, while user_email is only sent when known.
        event.addAttribute("user_id", userID)
    }

    /**
     * Adds firmware metadata attributes to analytics event
     *
     * @param event The event to add attributes to
     * @param session The upgrade session to log
     */
    private fun addFirmwareAttributes(event: AnalyticsEvent, session: FirmwareUpgradeSession) {
        // Missing firmware values are sent as "unknown". Recording events instead leave missing
        // optional values out.
        event.addAttribute("fw_device_target", session.fwTargetName ?: "unknown")
        event.addAttribute("fw_version_source", session.fwVersionSource ?: "unknown")
        event.addAttribute("fw_version_target", session.fwVersionTarget ?: "unknown")
        event.addAttribute("fw_version_target_url", session.fwVersionTargetUrl ?: "unknown")
    }

    fun logRecordingStarted(session: RecordingSession) {
        saveOrSubmitEvent(createRecordingEvent("started", session))
    }

    fun logRecordingStep(session: RecordingSession, action: String) {
        saveOrSubmitEvent(createRecordingEvent(action, session))
    }

    fun logRecordingError(session: RecordingSession) {
        saveOrSubmitEvent(createRecordingEvent("error", session))
    }

    fun logRecordingCompleted(session: RecordingSession) {
        saveOrSubmitEvent(createRecordingEvent("completed", session))
    }

    fun logRecordingGaveUp(session: RecordingSession) {
        saveOrSubmitEvent(createRecordingEvent("gave_up", session))
    }

    private fun createRecordingEvent(action: String, session: RecordingSession): AnalyticsEvent {
        // Recording events use their own category, separate from firmware upgrade events.
        val event = pinpointManager.analyticsClient.createEvent(AnalyticsCategories.DEVICE_RECORDING.description)
        recordingAttributes(action, session, System.currentTimeMillis()).forEach { (key, value) ->
            event.addAttribute(key, value)
        }
        return event
    }

    /** Builds the per-session attributes of a device recording event; optional session
     *  values are only added when present. */
    internal fun recordingAttributes(
        action: String,
        session: RecordingSession,
        timestampMillis: Long,
    ): LinkedHashMap<String, String> = linkedMapOf<String, String>().apply {
        put("event_action", action)
        AnalyticsHelper.userEmail?.let { put("user_email", it) }
        put("user_id", userID)
        AnalyticsHelper.currentScreen?.let { put("screen_name", it) }
        put("timestamp", timestampMillis.toString())
        put("session_id", session.sessionID)
        put("current_step", session.currentStep.name)
        put("source", session.source)
        put("device_type", session.deviceType)
        put("attempt_number", session.attemptNumber.toString())
        put("duration_seconds", session.getDurationSeconds().toString())
        session.bondID?.let { put("bond_id", it) }
        session.deviceID?.let { put("device_id", it) }
        session.bridgeModel?.let { put("bridge_model", it) }
        session.bridgeFw?.let { put("bridge_fw", it) }
        session.searchDatabase?.let { put("search_database", it.toString()) }
        session.signalType?.let { put("signal_type", it) }
        session.commandAction?.let { put("command_action", it) }
        session.commandArgument?.let { put("command_argument", it) }
        session.signalFrequency?.let { put("signal_frequency", it.toString()) }
        session.signalModulation?.let { put("signal_modulation", it) }
        session.signalEncoding?.let { put("signal_encoding", it) }
        session.matchedRemoteID?.let { put("matched_remote_id", it) }
        session.isFirstCf?.let { put("is_first_cf", it.toString()) }
        session.priorCfCount?.let { put("prior_cf_count", it.toString()) }
        session.priorCommandCount?.let { put("prior_command_count", it.toString()) }
        session.resultCount?.let { put("result_count", it.toString()) }
        // Zero and false are left out rather than sent. An untested session has no tested_count
        // key, and contacted_support is only ever "true".
        if (session.testedCount > 0) put("tested_count", session.testedCount.toString())
        session.lastError?.let { put("error", it) }
        if (session.contactedSupport) put("contacted_support", "true")
        session.successPath?.let { put("success_path", it) }
    }

    /**
     * Saves or submits an event based on internet connectivity. If there is no connectivity, the
     * events are saved to be sent later.
     *
     * @param event The event object to save or submit
     */
    private fun saveOrSubmitEvent(event: AnalyticsEvent) {
        // The event is always recorded locally first, so nothing is lost offline; it stays queued
        // until a later submit runs while connected, either here or through submitEvents().
        pinpointManager.analyticsClient.recordEvent(event)

        if (ConnectivityHelper.isConnectedToInternet())
            pinpointManager.analyticsClient.submitEvents()
    }

    // Generic events and screens are not sent to Pinpoint
    override fun logAnalyticsEvent(eventName: String, parameters: Map<String, Any?>?) {
    }

    override fun logScreen(screenName: String) {
    }
}
