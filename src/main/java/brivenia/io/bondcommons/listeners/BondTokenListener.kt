/*
 * Notified when a Bond's token changes; the new token may be null.
 */
package brivenia.io.bondcommons.listeners

interface BondTokenListener {
    fun bondTokenChanged(bondID: String, token: String?)
}
