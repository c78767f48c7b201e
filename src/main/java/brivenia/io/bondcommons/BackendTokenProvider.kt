/*
 * Supplies a backend token on demand as a non-null String.
 */
package brivenia.io.bondcommons

interface BackendTokenProvider {
    fun getToken(): String
}
