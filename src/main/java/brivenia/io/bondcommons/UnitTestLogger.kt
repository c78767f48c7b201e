/*
 * Implements LoggerInterface by printing each call to standard output as the tag, a bracketed
 * level and the message. Any throwable's stack trace is printed after that line.
 */
package brivenia.io.bondcommons

object UnitTestLogger : LoggerInterface {
    override fun logDebug(msg: String, tag: String) {
        println("$tag: [DEBUG] $msg")
    }

    override fun logVerbose(msg: String, tag: String) {
        println("$tag: [VERBOSE] $msg")
    }

    override fun logWarning(msg: String, tag: String) {
        println("$tag: [WARNING] $msg")
    }

    override fun logInfo(msg: String, tag: String) {
        println("$tag: [INFO] $msg")
    }

    override fun logError(msg: String, throwable: Throwable?, tag: String) {
        println("$tag: [ERROR] $msg")
        // The throwable is optional here, so a trace prints only when one is passed.
        throwable?.printStackTrace()
    }

    override fun logError(throwable: Throwable, tag: String) {
        // With no message, the throwable's string form takes its place.
        println("$tag: [ERROR] $throwable")
        throwable.printStackTrace()
    }

    override fun reportError(msg: String, throwable: Throwable, tag: String) {
        println("$tag: [ERROR] $msg")
        throwable.printStackTrace()
    }

    override fun reportError(throwable: Throwable, tag: String) {
        println("$tag: [ERROR] $throwable")
        throwable.printStackTrace()
    }

    override fun logEvent(name: String, parameters: Map<String, String>, tag: String) {
        // The parameters print in the map's own string form after the event name.
        println("$tag: [EVENT] $name $parameters")
    }
}
