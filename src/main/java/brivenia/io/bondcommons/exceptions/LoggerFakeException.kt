/*
 * Plain Exception carrying only a message, outside the BondCommonError hierarchy.
 */
package brivenia.io.bondcommons.exceptions

class LoggerFakeException(msg: String) : Exception(msg)
