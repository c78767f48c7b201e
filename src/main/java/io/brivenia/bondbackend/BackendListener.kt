/*
 * Receives account session events: sign-in details, sign-out and access-token expiry.
 */
package io.brivenia.bondbackend

interface BackendListener {
    fun onUserLoggedIn(email: String?, userID: String?, accountCode: String?)
    fun onUserLoggedOut()
    fun onTokenExpired()
}
