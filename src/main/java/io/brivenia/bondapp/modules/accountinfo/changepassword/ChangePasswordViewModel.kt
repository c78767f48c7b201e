/*
 * Holds the validation state and the backend call for changing a password. Each field change runs
 * a validator, stores a validity flag and publishes an error string, which stays null while the
 * field is empty or valid. The three flags combine into buttonEnabledLiveData. changePassword runs
 * the backend request on the io scheduler, delivers its result on the main thread and toggles
 * baseLoadingLiveData. Success fires passwordChangedLiveData; failures go either to the
 * current-password field or to the snackbar.
 */
package io.brivenia.bondapp.modules.accountinfo.changepassword

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.userMessageResource
import io.brivenia.bondapp.shared.extensions.validateLoginPassword
import io.brivenia.bondapp.shared.extensions.validatePassword
import io.brivenia.bondapp.shared.livedata.SingleLiveEvent
import io.brivenia.bondbackend.BackendError
import io.brivenia.bondbackend.BackendErrorType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondsdk.BondSDK

class ChangePasswordViewModel(app: Application) : BaseViewModel(app) {

    val currentPasswordErrorLiveData = MutableLiveData<String>()
    val newPasswordErrorLiveData = MutableLiveData<String>()
    val confirmPasswordErrorLiveData = MutableLiveData<String>()
    val buttonEnabledLiveData = MutableLiveData<Boolean>()
    // Set once the password is changed, for the screen shown then to open the success screen,
    // which after a rotation is not the one that sent the request.
    val passwordChangedLiveData = SingleLiveEvent<Boolean>()

    init {
        // The button starts disabled until all three fields pass.
        buttonEnabledLiveData.value = false
    }

    fun changePassword(currentPassword: String, newPassword: String) {
        // Set before subscribing and cleared in both the success and error branches.
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.backend.changePassword(currentPassword, newPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        baseLoadingLiveData.value = false
                        AnalyticsHelper.logChangePasswordComplete(true)
                        passwordChangedLiveData.value = true
                    },
                    {
                        baseLoadingLiveData.value = false
                        // A throwable that is not a BackendError gives a null type, which leads to
                        // the default error message.
                        val backendErrorType = (it as? BackendError)?.type
                        // NOT_AUTHORIZED is read as a wrong current password and shown under that
                        // field instead of in the snackbar.
                        if (backendErrorType == BackendErrorType.NOT_AUTHORIZED) {
                            currentPasswordErrorLiveData.value = app.getString(R.string.incorrect_current_password)
                        } else snackbarErrorLiveData.value = app.getString(backendErrorType?.userMessageResource ?: R.string.default_error_message)
                    }
                )
        )
    }

    private var isCurrentValid = false
    fun onCurrentPasswordChanged(password: String) {
        val errorMessage = password.validateLoginPassword()
        isCurrentValid = errorMessage == null
        // An empty field never shows an error, yet its flag still follows the validator. A
        // rejection without descriptionTextRes also shows no text.
        currentPasswordErrorLiveData.value = if (password.isNotEmpty() && !isCurrentValid) errorMessage?.descriptionTextRes?.let { app.getString(it) } else null
        checkButtonShouldEnable()
    }

    private var isNewValid = false
    fun onNewPasswordChanged(newPassword: String, confirmPassword: String) {
        val errorMessage = newPassword.validatePassword()
        isNewValid = errorMessage == null
        newPasswordErrorLiveData.value = if (newPassword.isNotEmpty() && !isNewValid) errorMessage?.descriptionTextRes?.let { app.getString(it) } else null
        // A new-password edit can make or break the match, so the confirm check and the button
        // state are recomputed here.
        onConfirmPasswordChanged(newPassword, confirmPassword)
    }

    private var isConfirmValid = false
    fun onConfirmPasswordChanged(newPassword: String, confirmPassword: String) {
        val matchErrorMessage =
            if (confirmPassword.isNotEmpty() && confirmPassword != newPassword) app.getString(R.string.passwords_do_not_match) else null
        // An empty confirmation shows no mismatch message but still counts as invalid. For
        // example, new "Abc12345" with confirm "" shows no error and leaves the button disabled.
        isConfirmValid = matchErrorMessage == null && confirmPassword.isNotEmpty()
        confirmPasswordErrorLiveData.value = matchErrorMessage
        checkButtonShouldEnable()
    }

    private fun checkButtonShouldEnable() {
        // The button is enabled only when every one of the three flags is true.
        buttonEnabledLiveData.value = isCurrentValid && isNewValid && isConfirmValid
    }

    fun showSuccessScreen(activity: Activity) {
        val title = app.getString(R.string.change_password)
        val header = app.getString(R.string.password_changed)
        val subHeader = app.getString(R.string.password_changed_successfully)
        // Request code 0 is not checked by the activity's onActivityResult; only the result code
        // decides whether the flow closes.
        activity.startActivityForResult(SuccessActivity.buildIntent(activity, title, header, subHeader, screen = Screens.CHANGE_PASSWORD_SUCCESS), 0)
    }
}
