/*
 * Holds the three optional account fields shown on the account info screen.
 */
package io.brivenia.bondapp.modules.accountinfo

data class AccountInfo(
    var name: String?,
    var email: String?,
    var accountCode: String?,
) {
}
