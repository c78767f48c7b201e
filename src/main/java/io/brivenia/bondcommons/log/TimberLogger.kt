/*
 * Sends each LoggerInterface call to Timber under the caller's tag. Each level maps to the
 * matching Timber method, and events are written as info lines. Nothing is filtered or buffered
 * here, so output depends entirely on which Timber trees are planted.
 */
package io.brivenia.bondcommons.log

import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.exceptions.LoggerFakeException

import timber.log.Timber

/**
 * Timber-based logger that implements the Bond logging interface.
 */
object TimberLogger : LoggerInterface {
    override fun logDebug(msg: String, tag: String) { Timber.tag(tag).d(msg) }
    override fun logVerbose(msg: String, tag: String) { Timber.tag(tag).v(msg) }
    override fun logWarning(msg: String, tag: String) { Timber.tag(tag).w(msg) }
    override fun logInfo(msg: String, tag: String) { Timber.tag(tag).i(msg) }

    /**
     * A null throwable uses the message-only call, so no stack trace is attached.
     */
    override fun logError(msg: String, throwable: Throwable?, tag: String) {
        if (throwable != null) Timber.tag(tag).e(throwable, msg) else Timber.tag(tag).e(msg)
    }
    /**
     * The tag is also passed as the message text.
     */
    override fun logError(throwable: Throwable, tag: String) { Timber.tag(tag).e(throwable, tag) }

    override fun reportError(msg: String, throwable: Throwable, tag: String) {
        // A LoggerFakeException is logged by its message only, without the throwable.
        if (throwable is LoggerFakeException) {
            Timber.tag(tag).e(msg)
        } else {
            Timber.tag(tag).e(throwable, msg)
        }
    }
    override fun reportError(throwable: Throwable, tag: String) { Timber.tag(tag).e(throwable) }

    /**
     * Parameters are rendered by the map's toString, for example {a=1, b=2}.
     */
    override fun logEvent(name: String, parameters: Map<String, String>, tag: String) {
        Timber.tag(tag).i("logEvent: $name $parameters")
    }
}
