/*
 * Backs the login screen. The text-field callbacks store and validate the email and password, then
 * publish field errors and whether login is allowed through LiveData that the screen observes.
 * login sends the stored credentials to the backend on the IO scheduler and reports the outcome to
 * analytics. Back on the main thread, it then either opens the dashboard and refreshes widgets, or
 * publishes an error string. onResume fetches the service status to publish a warning banner,
 * whose button opens its link; each subscription is added to the shared compositeDisposable.
 */
package io.brivenia.bondapp.modules.loginflow.login

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.loginflow.createaccount.CreateAccountActivity
import io.brivenia.bondapp.modules.loginflow.forgotpassword.ForgotPasswordActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.authAnalyticsError
import io.brivenia.bondapp.shared.extensions.userMessageResource
import io.brivenia.bondapp.shared.extensions.validateLoginPassword
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.brivenia.bondapp.shared.pokos.WarningNotification
import io.brivenia.bondbackend.BackendError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK

class LoginViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Holds the message shown when a sign-in attempt fails: a localized string for known backend
     * error types, otherwise the exception's own message.
     */
    val loginErrorLiveData = MutableLiveData<String>()
    val loginEnabledLiveData = MutableLiveData<Boolean>()
    /**
     * String resource ids for the field errors; null means no error is shown.
     */
    val emailFieldErrorResourceLiveData = MutableLiveData<Int?>()
    val passwordFieldErrorResourceLiveData = MutableLiveData<Int?>()
    val warningNotificationLiveData = MutableLiveData<WarningNotification>()

    /**
     * Latest field inputs and their validity, set only by the change callbacks; login sends email
     * and password as stored, so calling it before any change sends empty strings.
     */
    private var email: String = ""
    private var password: String = ""
    private var isValidEmail: Boolean = false
    private var isValidPassword: Boolean = false
    private var inputError: LoginError? = null

    /**
     * Deletes all entities from the local database.
     */
    fun clearDatabase() {
        // Runs the delete on the IO scheduler and only logs the deleted row count or the error;
        // nothing is published to the screen.
        BondSDK
            .database
            .deleteAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { deletedRows ->
                    BondLogger.logDebug("Deleted $deletedRows entities from the database")
                },
                { e -> BondLogger.logError(e) }
            )
            .let { compositeDisposable.add(it) }
    }

    /**
     * Expects email and password to have been set through onEmailChanged and onPasswordChanged;
     * the loading flag raised here is lowered on success, failure or disposal.
     */
    fun login(context: Context) {
        inputError = null
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.backend.signIn(email, password)
                .subscribeOn(Schedulers.io())
                // Report login outcome to analytics
                .reportingOutcome { error ->
                    AnalyticsHelper.logLogin(
                        error == null,
                        email,
                        error?.authAnalyticsError
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    // postValue works even if disposal happens off the main thread, and it keeps
                    // the loading indicator from staying on when the request is cancelled before
                    // finishing.
                    baseLoadingLiveData.postValue(false)
                }.subscribe(
                    {
                        // complete
                        baseLoadingLiveData.value = false
                        val intent = DashboardActivity.buildIntent(context)
                        // NEW_TASK with CLEAR_TASK replaces the existing task, so Back from the
                        // dashboard does not return to login, and it lets a non-Activity context
                        // start the activity.
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                        context.startActivity(intent)

                        // Update home screen widgets
                        WidgetHelper.updateAllWidgets(app)
                    },
                    {
                        baseLoadingLiveData.value = false
                        // A BackendError whose type has a message resource yields that localized
                        // text. Any other throwable, or a type without a resource, is logged with
                        // the email, and its localizedMessage is shown instead.
                        loginErrorLiveData.value =
                            (it as? BackendError)
                                ?.type
                                ?.userMessageResource
                                ?.let { res ->
                                    app.getString(res)
                                }
                                ?: run {
                                    BondLogger.logError(
                                        "Login failed for user: $email",
                                        it
                                    )
                                    it.localizedMessage
                                }
                    }
                )
        )
    }

    fun showCreateAccount(activity: Activity, email: String) {
        activity.startActivityForResult(
            CreateAccountActivity.buildIntent(activity, email),
            0
        )
    }

    fun showForgotPassword(context: Context, email: String) {
        context.startActivity(
            ForgotPasswordActivity.buildIntent(context, email)
        )
    }

    fun onEmailChanged(email: String) {
        // The lowercased copy is what login sends, while the validation below checks the text as
        // typed.
        this.email = email.lowercase()
        isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        // Set error validation label if partial input field
        emailFieldErrorResourceLiveData.value = if (!isValidEmail && email.isNotEmpty()) {
            R.string.invalid_email
        } else {
            null
        }

        // Recomputed on each change of either field, so a valid email with an invalid password
        // keeps login disabled.
        loginEnabledLiveData.value = isValidEmail && isValidPassword
    }

    fun onPasswordChanged(password: String) {
        this.password = password
        // validateLoginPassword returning null means the password is acceptable; any non-null
        // result marks it invalid.
        isValidPassword = password.validateLoginPassword() == null

        loginEnabledLiveData.value = isValidEmail && isValidPassword
    }

    fun onResume() {
        refreshWarningMessages()
    }

    fun onWarningNotificationButtonTapped(
        context: Context,
        warningNotification: WarningNotification?
    ) {
        // Nothing happens when the notification, its button or its link is null.
        warningNotification
            ?.button
            ?.link
            ?.let { urlString ->
                val webpage: Uri = Uri.parse(urlString)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                context.startActivity(intent)
            }
    }

    private fun refreshWarningMessages() {
        compositeDisposable.add(
            BondSDK.backend.fetchServiceStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Publishes whatever buildNotificationIfNeeded returns for the fetched
                        // status; fetch failures are only logged and leave the previous value in
                        // place.
                        warningNotificationLiveData.value =
                            WarningNotification.buildNotificationIfNeeded(it)
                    },
                    { e ->
                        BondLogger.logError(e)
                    }
                )
        )
    }
}
