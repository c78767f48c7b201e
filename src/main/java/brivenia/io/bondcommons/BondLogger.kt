/*
 * Fans out debug, verbose, info, warning and error logs, error reports and analytics events to a
 * replaceable list of LoggerInterface instances. Each call goes to every logger in list order.
 */
package brivenia.io.bondcommons

/**
 * A singleton for logging/analytics/error reporting. Forwards every call to the loggers
 * passed to the setup function. Warning: calling the logger prior to setup
 * will result in lost messages.
 */
object BondLogger : LoggerInterface {

    private var loggers = listOf<LoggerInterface>()

    /**
     * Replaces the whole list instead of appending to it, so a second call drops the earlier
     * loggers, and passing an empty list silences all output.
     */
    fun setup(loggers: List<LoggerInterface>) {
        BondLogger.loggers = loggers
    }

    /**
     * Every method forwards its call with forEach, so if one logger throws, the loggers after it
     * in the list never receive the call.
     */
    override fun logDebug(msg: String, tag: String) {
        loggers.forEach { it.logDebug(msg, tag) }
    }

    override fun logVerbose(msg: String, tag: String) {
        loggers.forEach { it.logVerbose(msg, tag) }
    }

    override fun logWarning(msg: String, tag: String) {
        loggers.forEach { it.logWarning(msg, tag) }
    }

    override fun logInfo(msg: String, tag: String) {
        loggers.forEach { it.logInfo(msg, tag) }
    }

    override fun logError(msg: String, throwable: Throwable?, tag: String) {
        loggers.forEach { it.logError(msg, throwable, tag) }
    }

    override fun logError(throwable: Throwable, tag: String) {
        loggers.forEach { it.logError(throwable, tag) }
    }

    override fun reportError(msg: String, throwable: Throwable, tag: String) {
        loggers.forEach { it.reportError(msg, throwable, tag) }
    }

    override fun reportError(throwable: Throwable, tag: String) {
        loggers.forEach { it.reportError(throwable, tag) }
    }

    override fun logEvent(name: String, parameters: Map<String, String>, tag: String) {
        loggers.forEach { it.logEvent(name, parameters, tag) }
    }
}
