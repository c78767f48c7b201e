/*
 * Pulls Bond response errors out of a throwable, looking one level into an RxJava
 * CompositeException, and turns them into user-facing text. The description tries the first
 * two-way status message, then a fixed timeout text, then the first BondResponseException's
 * message; bondErrorDescription finally falls back to the throwable's own message or toString.
 */
package brivenia.io.bondcommons.extensions

import io.reactivex.exceptions.CompositeException

import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondTwoWayStatus
import brivenia.io.bondcommons.enums.asTwoWayError
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException

val Throwable.bondErrors: List<BondResponseException>
    get() {
        // Only direct members of a CompositeException are checked, not their causes.
        val all = (this as? CompositeException)?.exceptions ?: listOf(this)
        return all.filterIsInstance<BondResponseException>()
    }

val Throwable.twoWayErrors: List<BondTwoWayStatus>
    get() {
        return this.bondErrors.mapNotNull { it.asTwoWayError }
    }

val Throwable.bondErrorDescription
    get() = bondErrorDescriptionOrNull ?: message ?: this.toString()

val Throwable.bondErrorDescriptionOrNull
    get() = this.twoWayErrors.firstOrNull()?.error?.message
        ?: if (this.isTimeout()) TIMEOUT_ERROR_DESCRIPTION else this.bondErrors.firstOrNull()?.let {
            val reason = it.reason.trim()
            // An empty or "success" reason counts as unexpected: it is reported with this location
            // and yields null, so the caller falls back to the throwable's message.
            if (reason.isEmpty() || reason.equals("success", ignoreCase = true)) {
                val message = "Unexpected bond error reason: '${it.reason}' for error: $it"
                // Frame 0 of a freshly created Throwable is this getter, giving the file and line
                // tag for the report.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                null
            } else {
                it.message
            }
        }

fun Throwable.isTimeout(): Boolean {
    val all = (this as? CompositeException)?.exceptions ?: listOf(this)
    return all.any { it is TimeoutException || it is SocketTimeoutException }
}

private const val TIMEOUT_ERROR_DESCRIPTION = "Bond is unreachable (408)"
