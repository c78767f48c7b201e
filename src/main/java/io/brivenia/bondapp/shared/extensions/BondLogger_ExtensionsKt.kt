/*
 * Logs an unreachable-Bond error. The default tag is the file name and line number from the top
 * stack frame of a newly created Throwable.
 */
package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.BondLogger

fun BondLogger.logUnreachableBondError(
    error: Throwable?,
    tag: String = Throwable().stackTrace[0].let {
        "${it.fileName}:${it.lineNumber}"
    }
) {
    this.logError(msg = "Bond is unreachable", throwable = error, tag = tag)
}
