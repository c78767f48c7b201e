/*
 * Exception with no message or cause, so only its type identifies it.
 */
package brivenia.io.bondcommons.exceptions

class BondNotOnLocalNetworkException : Exception()
