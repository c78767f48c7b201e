/*
 * Reports a firmware update failure to three sinks in order: the error logger (only when a raw
 * errorMessage is given), analytics, and the upgrade session log.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.UpgradeSessionManager
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.exceptions.LoggerFakeException

fun FirmwareUpdateError.logUpdateError(
    bondID: String, stepName: String, errorMessage: String? = null,
    currentVersion: String? = null,
    targetVersion: FirmwareVersion? = null,
    localizedMessage: String? = null) {
    // Report error to the logger
    errorMessage?.let {
        BondLogger.reportError(it, LoggerFakeException(it))
    }

    // Log error in analytics
    val customMessageString = customMessage?.let { " - $it" }.orEmpty()
    // localizedMessage wins when present; otherwise code 5, name FOO and customMessage "x" give "5
    // - FOO - x", and a null customMessage drops the suffix.
    val analyticsErrorMessage = localizedMessage ?: ( "$code - $name$customMessageString")
    AnalyticsHelper.logFirmwareUpdate(false, bondID, analyticsErrorMessage,
        targetVersion?.fwSource?.name,
        Pair(currentVersion, targetVersion?.version))

    // Log the error in the upgrade session
    val errorMessageIntern = errorMessage?.let {
        "$name: $errorMessage"
    } ?: "$name$customMessageString"
    // The session message prefers the raw errorMessage as "name: message" and falls back to the
    // name plus the same custom suffix used for analytics.
    UpgradeSessionManager.logUpgradeError(bondID = bondID, stepName = stepName,
        errorCode = code, errorMessage = errorMessageIntern, currentVersion = currentVersion)
}
