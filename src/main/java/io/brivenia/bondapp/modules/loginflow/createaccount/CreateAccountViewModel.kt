/*
 * Backs the create-account form. Each change handler stores its field, checks it, publishes an
 * error string resource or null, and recomputes whether the create button is enabled.
 * createAccount sends the stored values to the backend off the main thread and logs the outcome to
 * analytics. It then opens the dashboard as a fresh task or shows a snackbar error, while
 * showLogin returns an email to the launching activity.
 */
package io.brivenia.bondapp.modules.loginflow.createaccount

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Patterns

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.authAnalyticsError
import io.brivenia.bondapp.shared.extensions.userMessageResource
import io.brivenia.bondapp.shared.extensions.validatePassword
import io.brivenia.bondbackend.BackendError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK

class CreateAccountViewModel(app: Application) : BaseViewModel(app) {

    val createAccountEnabledLiveData = MutableLiveData<Boolean>()
    val nameFieldErrorResourceLiveData = MutableLiveData<Int?>()
    val emailFieldErrorResourceLiveData = MutableLiveData<Int?>()
    val passwordFieldErrorResourceLiveData = MutableLiveData<Int?>()

    private var name = ""
    private var email = ""
    private var password = ""

    /**
     * All three flags start false, so the button stays disabled until every field has been changed
     * to a valid value at least once.
     */
    private var isValidName = false
    private var isValidEmail = false
    private var isValidPassword = false

    /**
     * Reads whatever name, email and password the change handlers last saved. doOnDispose uses
     * postValue because disposal can happen off the main thread and the loading indicator would
     * otherwise stay on.
     */
    fun createAccount(context: Context) {
        baseLoadingLiveData.value = true

        // Sign up user
        compositeDisposable.add(
            BondSDK.backend.signUp(name, email, password)
                .subscribeOn(Schedulers.io())
                .reportingOutcome { error ->
                    AnalyticsHelper.logCreateAccount(
                        successful = error == null,
                        email = email,
                        error = error?.authAnalyticsError
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose { baseLoadingLiveData.postValue(false) }
                .subscribe(
                    {
                        baseLoadingLiveData.value = false

                        val intent = DashboardActivity.buildIntent(context)
                        // NEW_TASK with CLEAR_TASK empties the current task before the dashboard
                        // starts, so Back does not return to the sign-up flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(intent)
                    },
                    { error ->
                        baseLoadingLiveData.value = false

                        // A BackendError whose type maps to a message resource shows that
                        // localized text and stops. Any other failure is reported to the logger
                        // and falls back to the throwable's own message.
                        val backendError = error as? BackendError
                        val resId = backendError?.type?.userMessageResource
                        if (resId != null) {
                            snackbarErrorLiveData.value = app.getString(resId)
                            return@subscribe
                        }

                        BondLogger.reportError("Create account failed for user: $email", error)
                        snackbarErrorLiveData.value = error.localizedMessage
                    }
                )
        )
    }

    fun showLogin(activity: Activity, email: String) {
        // Send data to caller via the launched intent result
        activity.setResult(Activity.RESULT_OK, Intent().also {
            // The launching activity can read the address back under the "email" key with
            // RESULT_OK.
            it.putExtra("email", email)
        })
        activity.finish()
    }

    fun onNameChanged(name: String) {
        this.name = name
        isValidName = name.isNotEmpty()

        val error = name.isEmpty() && name.isNotEmpty()
        nameFieldErrorResourceLiveData.value =
            if (error) R.string.name_cannot_be_empty
            else null

        createAccountEnabledLiveData.value = isValidName && isValidEmail && isValidPassword
    }

    fun onEmailChanged(email: String) {
        // The address is stored lowercased for the sign-up call, while the pattern check runs on
        // the text as typed.
        this.email = email.lowercase()
        isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        // An empty field counts as invalid but shows no message. For example, "" gives
        // isValidEmail false and error false, so the hint clears while the button stays disabled.
        val error = !isValidEmail && email.isNotEmpty()
        emailFieldErrorResourceLiveData.value =
            if (error) R.string.invalid_email
            else null

        createAccountEnabledLiveData.value = isValidName && isValidEmail && isValidPassword
    }

    fun onPasswordChanged(password: String) {
        this.password = password
        // validatePassword yields null for an acceptable password and otherwise a failure type
        // whose descriptionTextRes becomes the field error.
        val invalidType = password.validatePassword()
        isValidPassword = invalidType == null

        val error = !isValidPassword && password.isNotEmpty()
        if (error && invalidType != null) {
            passwordFieldErrorResourceLiveData.value = invalidType.descriptionTextRes
        } else {
            passwordFieldErrorResourceLiveData.value = null
        }

        createAccountEnabledLiveData.value = isValidName && isValidEmail && isValidPassword
    }
}
