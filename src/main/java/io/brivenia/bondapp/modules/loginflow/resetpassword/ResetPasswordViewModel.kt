/*
 * Holds the reset-password screen's state: the email from the launching intent, and the
 * verification code and new password as the user types them. Each edit rechecks validity and
 * publishes, through LiveData, whether reset is enabled and which error text the password field
 * shows. resetPassword sends all three values to the backend on an IO thread. Loading, success or
 * a snackbar error comes back on the main thread. showLogin replaces the whole task with the login
 * screen.
 */
package io.brivenia.bondapp.modules.loginflow.resetpassword

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondbackend.BackendError
import io.brivenia.bondbackend.BackendErrorType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK

class ResetPasswordViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Stays empty if the intent is null or has no "email" extra, so setupWithIntent has to run
     * before resetPassword.
     */
    private var email = ""
    private var verificationCode = ""
    private var password = ""
    /**
     * Each change handler updates only its own flag and reads the cached other one to recompute
     * the enabled state.
     */
    private var isValidVerificationCode = false
    private var isValidPassword = false

    val resetEnabledLiveData = MutableLiveData<Boolean>()
    val passwordFieldErrorResourceLiveData = MutableLiveData<Int>()
    val passwordResetSuccessLiveData = MutableLiveData<Boolean>()

    fun setupWithIntent(intent: Intent?) {
        intent ?: return
        email = intent.getStringExtra("email") ?: return
    }

    fun onVerificationCodeChanged(verificationCode: String) {
        this.verificationCode = verificationCode
        isValidVerificationCode = verificationCode.isNotEmpty()
        // True only when both flags hold, e.g. code "1234" with a 7-character password gives
        // false.
        resetEnabledLiveData.value = isValidVerificationCode && isValidPassword
    }

    fun onPasswordChanged(password: String) {
        this.password = password
        isValidPassword = password.length >= 8
        // An empty field shows no error, 1 to 7 characters shows password_too_short, and 8 or more
        // clears it with null.
        passwordFieldErrorResourceLiveData.value = if (!isValidPassword && password.isNotEmpty()) R.string.password_too_short else null
        resetEnabledLiveData.value = isValidVerificationCode && isValidPassword
    }

    fun resetPassword() {
        baseLoadingLiveData.value = true
        // Held in compositeDisposable so the request is disposed together with the view model.
        compositeDisposable.add(BondSDK.backend.setNewPassword(email, password, verificationCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose {
                // postValue clears the spinner even when disposal is triggered away from the main
                // thread.
                baseLoadingLiveData.postValue(false)
            }
            .subscribe(
                {
                    // Password reset success
                    baseLoadingLiveData.value = false
                    passwordResetSuccessLiveData.value = true
                },
                {
                    // Password reset error
                    baseLoadingLiveData.value = false
                    BondLogger.logError(it)
                    (it as? BackendError)?.let {
                        when (it.type) {
                            BackendErrorType.CODE_MISMATCH -> snackbarErrorLiveData.value = app.getString(R.string.the_verification_code_is_invalid)
                            else -> snackbarErrorLiveData.value = it.localizedMessage
                        }
                    }
                }
            ))
    }

    fun showLogin(context: Context) {
        val intent = LoginActivity.buildIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK with CLEAR_TASK finishes the existing activities, so Back cannot return to this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
