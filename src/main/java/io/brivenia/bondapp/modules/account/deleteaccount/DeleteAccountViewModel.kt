/*
 * Drives the delete-account screen: password validation and the deletion request. The button
 * starts disabled. onPasswordChanged validates each password, records whether it is valid,
 * publishes an error message and recomputes the button state. deleteAccount calls the backend off
 * the main thread and handles the result on it. Success ends loading and signs out through the
 * base class. Failure sends a wrong-password answer to the field error and any other error to the
 * snackbar.
 */
package io.brivenia.bondapp.modules.account.deleteaccount

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.userMessageResource
import io.brivenia.bondapp.shared.extensions.validateLoginPassword
import io.brivenia.bondbackend.BackendError
import io.brivenia.bondbackend.BackendErrorType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondsdk.BondSDK

class DeleteAccountViewModel(app: Application): BaseViewModel(app) {

    val passwordErrorLiveData = MutableLiveData<String>()
    val buttonEnabledLiveData = MutableLiveData<Boolean>()
    private var isPasswordValid = false

    init {
        // Disabled until onPasswordChanged sees a valid password.
        buttonEnabledLiveData.value = false
    }

    fun deleteAccount(password: String, activity: Activity) {
        baseLoadingLiveData.value = true
        val disposable = BondSDK.backend.deleteAccount(password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                signOut(activity)
            },{ throwable ->
                baseLoadingLiveData.value = false
                // A throwable that is not a BackendError gives a null type and falls to the else
                // branch.
                when (((throwable as? BackendError)?.type)) {
                    BackendErrorType.NOT_AUTHORIZED -> {
                        passwordErrorLiveData.value = app.getString(R.string.please_check_your_password)
                    }
                    else -> {
                        // Uses the error type's own message when it has one, else the default
                        // message.
                        snackbarErrorLiveData.value = app.getString(((throwable as? BackendError)?.type?.userMessageResource) ?: R.string.default_error_message)
                    }
                }
            })
        // Held so the request is disposed with the view model's other subscriptions.
        compositeDisposable.add(disposable)
    }

    fun onPasswordChanged(password: String) {
        val passwordError = password.validateLoginPassword()
        isPasswordValid = passwordError == null
        // Empty input shows no message though it is invalid, so the button stays disabled with no
        // error text.
        passwordErrorLiveData.value = if (password.isEmpty() || passwordError == null) null else app.getString(passwordError.descriptionTextRes)
        checkButtonShouldEnable()
    }

    private fun checkButtonShouldEnable() {
        buttonEnabledLiveData.value = isPasswordValid
    }

    private fun showSuccessScreen(activity: Activity) {
        val successIntent = SuccessActivity.buildIntent(
            context = activity,
            screenTitle = app.getString(R.string.account_deleted),
            title = app.getString(R.string.we_hope_to_see_you_soon),
            description = app.getString(R.string.password_changed_successfully),
            screen = Screens.CHANGE_PASSWORD_SUCCESS
        )
        activity.startActivityForResult(successIntent, 0)
    }
}
