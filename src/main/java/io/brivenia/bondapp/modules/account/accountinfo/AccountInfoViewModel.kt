/*
 * Reads the user's name, e-mail and account code from the SDK backend once, when the view model is
 * created, and publishes them as one AccountInfo through infoLiveData. A missing value is reported
 * to the logger and left null. The account code gets a two-character checksum appended and is
 * grouped in blocks of four for display. The two show methods only start the next screen from the
 * activity passed in.
 */
package io.brivenia.bondapp.modules.account.accountinfo

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.account.changepassword.ChangePasswordActivity
import io.brivenia.bondapp.modules.account.deleteaccount.DeleteAccountActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import java.util.Locale
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

/**
 * ViewModel for [AccountInfoActivity]
 */
class AccountInfoViewModel(app: Application) : BaseViewModel(app) {

    /** live data for info */
    val infoLiveData = MutableLiveData<AccountInfo>()

    /** current email address */
    private var email: String? = null

    /** Current account info */
    lateinit var accountInfo: AccountInfo

    init {

        // Null is reported as an error but kept, so the activity shows no name row.
        val userName = BondSDK.backend.userName.let { userNameFromSDK ->
            if (userNameFromSDK == null) {
                BondLogger.reportError(
                    msg = "username was NULL!",
                    throwable = LoggerFakeException("username was NULL!")
                )
                return@let null
            } else {
                return@let userNameFromSDK
            }
        }

        email = BondSDK.backend.userEmail.let { emailFromSDK ->
            if (emailFromSDK == null) {
                BondLogger.reportError(
                    msg = "email was NULL!",
                    throwable = LoggerFakeException("email was NULL!")
                )
                return@let null
            } else {
                return@let emailFromSDK
            }
        }

        val accountCode = BondSDK.backend.accountCode.let { accountCodeFromSDK ->
            if (accountCodeFromSDK == null) {
                BondLogger.reportError(
                    msg = "accountCode was NULL!",
                    throwable = LoggerFakeException("accountCode was NULL!")
                )
                return@let null
            } else {
                // Example: code "1A2" has digit sum 1+10+2 = 13 and checksum "0D", giving "1A20D",
                // then "1A20 D" after grouping by four.
                val formatted = accountCodeFromSDK + calculateChecksum(accountCodeFromSDK)
                formatted.chunked(4).joinToString(" ")
            }
        }

        accountInfo = AccountInfo(userName, email, accountCode)
        // Set synchronously in init, so the value is already present when the activity first
        // observes.
        infoLiveData.value = accountInfo
    }

    /**
     * Calculates a checksum for given code
     */
    private fun calculateChecksum(code: String?): String {
        // Adds each character's hex digit value; a character outside 0-9, a-f or A-F makes toInt
        // throw.
        val sum: Int = code?.indices?.fold(0) { acc, i -> acc + code[i].toString().toInt(16) } ?: 0
        // Only the low byte is kept, so a sum of 300 (0x12C) becomes "2c" and then "2C"; the
        // result is always two characters.
        val result = String.format("%02x", sum and 0xff)
        return result.uppercase(Locale.ROOT)
    }

    /**
     * Show the change password form
     */
    fun showChangePassword(activity: Activity) {
        activity.startActivity(ChangePasswordActivity.buildIntent(activity))
    }

    /**
     * Show the delete account screen
     */
    fun showDeleteAccount(activity: Activity) {
        activity.startActivity(DeleteAccountActivity.buildIntent(activity))
    }
}
