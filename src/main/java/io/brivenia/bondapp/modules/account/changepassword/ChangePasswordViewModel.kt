/*
 * Holds the validation state and the network call behind the change-password form. The activity
 * feeds each field's text into an on…Changed method. Each of these stores a validity flag,
 * publishes an error message (null clears it) and recomputes buttonEnabledLiveData from all three
 * flags. changePassword calls the backend on the io scheduler and sets baseLoadingLiveData around
 * the call. On success it fires passwordChangedLiveData, whose observing activity then calls
 * showSuccessScreen.
 */
package io.brivenia.bondapp.modules.account.changepassword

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

  /**
   * All three flags start false, so the button stays disabled until every field has passed
   * validation at least once.
   */
  private var isCurrentValid = false
  private var isNewValid = false
  private var isConfirmValid = false

  val currentPasswordErrorLiveData: MutableLiveData<String> = MutableLiveData()
  val newPasswordErrorLiveData: MutableLiveData<String> = MutableLiveData()
  val confirmPasswordErrorLiveData: MutableLiveData<String> = MutableLiveData()

  val buttonEnabledLiveData: MutableLiveData<Boolean> = MutableLiveData()

  /**
   * Set once the password is changed, for the screen shown then to open the success screen, which
   * after a rotation is not the one that sent the request.
   */
  val passwordChangedLiveData = SingleLiveEvent<Boolean>()

  init {
    // The initial false is published so an observer sees an explicit disabled state straight away.
    buttonEnabledLiveData.value = false
  }

  fun changePassword(currentPassword: String, newPassword: String) {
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
          { e: Throwable ->
            baseLoadingLiveData.value = false
            // A NOT_AUTHORIZED backend error is shown under the current-password field. Other
            // backend errors map through userMessageResource, and any throwable that is not a
            // BackendError, or a type with no mapping, falls back to the default message.
            // isCurrentValid is not reset here, so the button stays enabled.
            val error = (e as? BackendError)
            val errorType = error?.type
            if (errorType == BackendErrorType.NOT_AUTHORIZED) {
              currentPasswordErrorLiveData.value = app.getString(R.string.incorrect_current_password)
            } else {
              snackbarErrorLiveData.value =
                app.getString(errorType?.userMessageResource ?: R.string.default_error_message)
            }
          }
        )
    )
  }

  fun onCurrentPasswordChanged(password: String) {
    val errorStringResId = password.validateLoginPassword()
    val isValid = (errorStringResId == null)
    isCurrentValid = isValid

    // A message appears only for non-empty input that fails validation. For "" the flag becomes
    // false but no message is shown, so the button is disabled silently.
    val errorMessage = if (password.isNotEmpty() && !isValid && errorStringResId != null) {
      app.getString(errorStringResId.descriptionTextRes)
    } else {
      null
    }

    currentPasswordErrorLiveData.value = errorMessage
    checkButtonShouldEnable()
  }

  /**
   * The new password uses validatePassword, a different rule from the login check applied to the
   * current password. Afterwards the confirm check runs again, and that call also refreshes the
   * button state.
   */
  fun onNewPasswordChanged(newPassword: String, confirmPassword: String) {
    val errorStringResId = newPassword.validatePassword()
    val isValid = (errorStringResId == null)
    isNewValid = isValid

    val errorMessage = if (newPassword.isNotEmpty() && !isValid && errorStringResId != null) {
      app.getString(errorStringResId.descriptionTextRes)
    } else {
      null
    }

    newPasswordErrorLiveData.value = errorMessage
    onConfirmPasswordChanged(newPassword, confirmPassword)
  }

  fun onConfirmPasswordChanged(newPassword: String, confirmPassword: String) {
    // Example: with new "abc1", confirm "" gives no message but an invalid flag, "abc" gives the
    // mismatch message, and "abc1" is valid.
    val doesNotMatch = (confirmPassword.isNotEmpty() && confirmPassword != newPassword)
    val errorMessage = if (doesNotMatch)
      app.getString(R.string.passwords_do_not_match)
    else
      null
    isConfirmValid = (errorMessage == null && confirmPassword.isNotEmpty())
    confirmPasswordErrorLiveData.value = errorMessage
    checkButtonShouldEnable()
  }

  private fun checkButtonShouldEnable() {
    buttonEnabledLiveData.value = (isCurrentValid && isNewValid && isConfirmValid)
  }

  /**
   * Request code 0 is used. The result reaches the passed activity, whose CLOSE_FLOW handling then
   * closes the form.
   */
  fun showSuccessScreen(activity: Activity) {
    val changePassTitle = app.getString(R.string.change_password)
    val changedStr = app.getString(R.string.password_changed)
    val successMsg = app.getString(R.string.password_changed_successfully)
    val screen = Screens.CHANGE_PASSWORD_SUCCESS
    activity.startActivityForResult(
      SuccessActivity.buildIntent(activity, changePassTitle, changedStr, successMsg, screen = screen),
      0
    )
  }
}
