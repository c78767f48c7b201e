/*
 * Reads the user's name, email and account code from the SDK backend once, when the view model is
 * created, and publishes them through infoLiveData for the activity. A missing value is reported
 * to the logger together with its source location and kept as null, so the activity hides that
 * row. The account code gets a two-hex-digit checksum appended and is split into groups of four.
 * The class also holds the navigation actions: opening change-password, and signing out, which
 * clears local state, the SDK database and connections before restarting at login.
 */
package io.brivenia.bondapp.modules.accountinfo

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.accountinfo.changepassword.ChangePasswordActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondapp.shared.helpers.FCMHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class AccountInfoViewModel(app: Application) : BaseViewModel(app) {

    val infoLiveData = MutableLiveData<AccountInfo>()
    private var email: String? = null

    var accountInfo: AccountInfo

    init {
        val name = BondSDK.backend.userName ?: run {
            // The top frame of a fresh Throwable is this initializer itself, giving the file and
            // line sent with the report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "username was NULL!",
                LoggerFakeException("username was NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            null
        }
        email = BondSDK.backend.userEmail ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "email was NULL!",
                LoggerFakeException("email was NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            null
        }
        // Worked example: code "1A2B" gets checksum "18", becomes "1A2B18", and is chunked to
        // "1A2B 18". A null code skips all three steps and is reported.
        val accountCode = BondSDK.backend.accountCode
            ?.let { "${it}${calculateChecksum(it)}" }
            ?.chunked(4)
            ?.joinToString(" ")
            ?: run {
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "accountCode was NULL!",
                    LoggerFakeException("accountCode was NULL!"),
                    "${element.fileName}:${element.lineNumber}"
                )
                null
            }

        accountInfo = AccountInfo(
            name,
            email,
            accountCode
        )

        infoLiveData.value = accountInfo
    }

    /**
     * Parses each character as one hex digit and adds them up, keeping only the low byte as two
     * uppercase hex digits. "1A2B" gives 1+10+2+11=24, which is "18". A character that is not a
     * hex digit makes toInt(16) throw, and a null code yields "00".
     */
    private fun calculateChecksum(code: String?): String {
        val sum = code?.sumBy { "$it".toInt(16) } ?: 0
        return String.format("%02x", sum and 0xff).uppercase()
    }

    /**
     * The steps are started in order but not awaited against each other. The one exception is the
     * login screen, which opens only once disconnectAll finishes, whether it succeeds or fails.
     * FCM and database errors are only logged.
     */
    override fun signOut(activity: Activity) {
        BondSDK.backend.signOut()

        SharedPreferencesHelper.clearPreferences()
        FCMHelper.resetFCMRegistrationToken()
            .subscribe({ }, {
                BondLogger.logError(it)
            })

        // Runs on the IO scheduler and logs the deleted count back on the main thread.
        BondSDK.database.deleteAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ count ->
                BondLogger.logDebug("Deleted $count Bonds from the DB")
            }, {
                BondLogger.reportError("Error deleting Bonds from the DB", it)
            })

        BondSDK.communication.disconnectAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showLoginActivity(activity)
            }, {
                // A failure is logged but still leads to the login screen.
                BondLogger.logError(it)

                showLoginActivity(activity)
            })

        // Called right away, without waiting for the database deletion or the disconnect to
        // finish.
        WidgetHelper.updateAllWidgets(app)
    }

    private fun showLoginActivity(activity: Activity) {
        val intent = LoginActivity.buildIntent(activity)
        // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back cannot
        // return to the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    fun showChangePassword(activity: Activity) {
        activity.startActivity(ChangePasswordActivity.buildIntent(activity))
    }
}
