/*
 * Open base exception whose reason becomes its message; BondRequestInvalidError and
 * BondResponseException extend it.
 */
package brivenia.io.bondcommons.exceptions

open class BondCommonError(reason: String) : Exception(reason)
