/*
 * Holds the forgot-password state. onEmailChanged keeps a lowercased email, its validity, a field
 * error resource and the recover button flag. recoverPassword sends the stored email to the
 * backend off the main thread, toggling the shared loading flag around the call. On success it
 * opens ResetPasswordActivity with the same email; on failure it puts a message in the snackbar.
 */
package io.brivenia.bondapp.modules.loginflow.forgotpassword

import android.app.Application
import android.content.Context
import android.util.Patterns

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.loginflow.resetpassword.ResetPasswordActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondsdk.BondSDK

class ForgotPasswordViewModel(app: Application) : BaseViewModel(app) {

    val recoverEnabledLiveData = MutableLiveData<Boolean>()
    val emailFieldErrorResourceLiveData = MutableLiveData<Int?>()

    private var email = ""
    private var isValidEmail = false

    /**
     * Uses whatever email onEmailChanged last stored, so the activity pushes the current text
     * before calling this from the keyboard.
     */
    fun recoverPassword(context: Context) {
        baseLoadingLiveData.value = true

        // Send reset password request
        compositeDisposable.add(
            BondSDK.backend.forgotPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose { baseLoadingLiveData.postValue(false) }
                .subscribe(
                    {
                        baseLoadingLiveData.value = false
                        context.startActivity(ResetPasswordActivity.buildIntent(context, email))
                    },
                    { error ->
                        baseLoadingLiveData.value = false

                        BondLogger.logError(error)
                        // A BondResponseException shows its reason as is. Other errors are also
                        // reported and fall back to unknown_error when they carry no localized
                        // message.
                        val responseException = error as? BondResponseException
                        if (responseException != null) {
                            snackbarErrorLiveData.value = responseException.reason
                        } else {
                            BondLogger.reportError(error)
                            snackbarErrorLiveData.value =
                                error.localizedMessage ?: app.getString(R.string.unknown_error)
                        }
                    }
                )
        )
    }


    fun onEmailChanged(email: String) {
        this.email = email.lowercase()
        isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        // An empty field counts as invalid but shows no error message.
        val error = !isValidEmail && email.isNotEmpty()
        emailFieldErrorResourceLiveData.value =
            if (error) R.string.invalid_email
            else null

        // The button depends on email validity alone.
        recoverEnabledLiveData.value = isValidEmail
    }
}
