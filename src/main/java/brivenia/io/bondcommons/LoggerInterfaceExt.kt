/*
 * Lets callers report a bare message by wrapping it in a LoggerFakeException.
 */
@file:JvmName("LoggerInterfaceKt")

package brivenia.io.bondcommons

import brivenia.io.bondcommons.exceptions.LoggerFakeException

fun LoggerInterface.reportError(msg : String, tag: String = fileAndLineTag(0)){
    this.reportError(msg, LoggerFakeException(msg), tag)
}
