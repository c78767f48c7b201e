package io.brivenia.bondapp.modules.account.accountinfo

/**
 * POKO for name, e-mail and code of the current user
 */
data class AccountInfo(
    var name: String?,
    var email: String?,
    var accountCode: String?,
    var homes: List<String> = listOf()
)
