package brivenia.io.bondcommons

/**
 * Logging abstraction, so classes that log can be used from multiple platforms without special implementation
 */
interface LoggerInterface {
    /**
     * Depth 1 skips the frame that evaluates the default argument, so the tag names the caller's
     * file and line.
     */
    fun logDebug(msg: String, tag: String = fileAndLineTag(1))
    fun logVerbose(msg: String, tag: String = fileAndLineTag(1))

    fun logWarning(msg: String, tag: String = fileAndLineTag(1))
    fun logInfo(msg: String, tag: String = fileAndLineTag(1))

    fun logError(msg: String, throwable: Throwable? = null, tag: String = fileAndLineTag(1))
    fun logError(throwable: Throwable, tag: String = fileAndLineTag(1))

    /**
     * reportError always takes a throwable; the extension supplies one for message-only calls.
     */
    fun reportError(msg: String, throwable: Throwable, tag: String = fileAndLineTag(1))
    fun reportError(throwable: Throwable, tag: String = fileAndLineTag(1))

    /**
     * Log a named event with its parameters
     */
    fun logEvent(name: String, parameters: Map<String, String>, tag: String = fileAndLineTag(1))
}
