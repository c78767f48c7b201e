/*
 * Extends Throwable directly, so `catch (e: Exception)` blocks do not catch it.
 */
package brivenia.io.bondcommons.exceptions

class NoConnectionException(message: String) : Throwable(message)
