/*
 * A logger that sends errors and events to AnalyticsHelper and drops debug, info, verbose and
 * warning messages. logError and reportError both end in AnalyticsHelper.logError and differ only
 * in the leading flag, false or true. The single-throwable overloads use bondErrorDescription as
 * the message.
 */
package io.brivenia.bondapp.shared.log

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescription

object FirebaseLogger: LoggerInterface {
    override fun logDebug(msg: String, tag: String){}
    override fun logInfo(msg: String, tag: String){}
    override fun logVerbose(msg: String, tag: String){}
    override fun logWarning(msg: String, tag: String){}
    override fun logError(msg: String, throwable: Throwable?, tag: String) {
        AnalyticsHelper.logError(false, msg, throwable, tag)
    }
    override fun logError(throwable: Throwable, tag: String) { logError(throwable.bondErrorDescription, throwable, tag) }
    override fun reportError(msg: String, throwable: Throwable, tag: String) {
        // A LoggerFakeException is passed on as null, so only its message and tag reach analytics.
        AnalyticsHelper.logError(true, msg, throwable.takeIf { it !is LoggerFakeException }, tag)
    }
    override fun reportError(throwable: Throwable, tag: String) { reportError(throwable.bondErrorDescription, throwable, tag) }
    override fun logEvent(name: String, parameters: Map<String, String>, tag: String) {
        // Copies parameters into a mutable map, so the tag can be added without touching the
        // caller's map. A parameter already named "tag" is overwritten.
        HashMap<String, Any?>(parameters).also {
            it["tag"] = tag
            AnalyticsHelper.trackEvent(eventName = name, parameters = it)
        }
    }
}
