/*
 * A logger that discards debug, info, verbose, warning, error and event calls. Only the two
 * reportError overloads do anything: both send CrashlyticsHelper a new Exception whose message is
 * the tag and text, and whose cause is the original throwable.
 */
package io.brivenia.bondapp.shared.log

import io.brivenia.bondapp.shared.helpers.CrashlyticsHelper
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.extensions.bondErrorDescription

object CrashlyticsLogger: LoggerInterface {
    override fun logDebug(msg: String, tag: String) {}
    override fun logInfo(msg: String, tag: String) {}
    override fun logVerbose(msg: String, tag: String) {}
    override fun logWarning(msg: String, tag: String) {}
    override fun logError(msg: String, throwable: Throwable?, tag: String) {}
    override fun logError(throwable: Throwable, tag: String) {}
    override fun reportError(msg: String, throwable: Throwable, tag: String) {
        // Wrapping the throwable keeps its stack trace as the cause and puts the tag in front of
        // the message. For example, tag "Sync" and msg "timeout" give the message "Sync: timeout".
        CrashlyticsHelper.logException(Exception("$tag: $msg", throwable))
    }
    /**
     * Uses the throwable's bondErrorDescription as the message, then goes through the overload
     * above.
     */
    override fun reportError(throwable: Throwable, tag: String) { reportError(throwable.bondErrorDescription, throwable, tag) }
    override fun logEvent(name: String, parameters: Map<String, String>, tag: String) {}
}
