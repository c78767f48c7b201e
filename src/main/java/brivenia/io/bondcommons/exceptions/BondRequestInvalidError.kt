/*
 * Keeps reason as a mutable property too; reassigning it leaves the inherited message unchanged.
 */
package brivenia.io.bondcommons.exceptions

class BondRequestInvalidError(var reason: String) : BondCommonError(reason)
