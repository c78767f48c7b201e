/*
 * Wraps an AWS Cognito user pool in RxJava Completables and Singles for sign-up, sign-in, session
 * refresh, sign-out and password changes. `setup` must run first, because every other method reads
 * the lateinit `userPool` and `bondBackend`. Login state is split between the pool's cached
 * current user and values in `SharedPreferencesHelper`, such as the logged-in flag, the access
 * token and the user fields. Sign-in stores the token first, then fetches the user account through
 * `bondBackend`, and only then marks the user logged in and notifies the listener. Sign-up is
 * chained into sign-in, and Cognito failures are logged and mapped to `BackendError` types where
 * they are recognised.
 */
package io.brivenia.bondbackend.helpers

import android.content.Context

import com.amazonaws.AmazonServiceException
import com.amazonaws.ClientConfiguration
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler

import io.brivenia.bondbackend.BackendError
import io.brivenia.bondbackend.BackendErrorType
import io.brivenia.bondbackend.BackendListener
import io.brivenia.bondbackend.BondBackend
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.UserAccount
import brivenia.io.bondcommons.extensions.onCompleteNotDisposed
import brivenia.io.bondcommons.extensions.onErrorNotDisposed
import brivenia.io.bondcommons.extensions.onSuccessNotDisposed
import io.brivenia.bondbackend.helpers.ConnectivityHelper

internal object CognitoHelper {

    /**
     * Receives login, logout and token-expiry notifications; when it is null, each notification is
     * skipped through the safe call.
     */
    internal var backendListener: BackendListener? = null
    private lateinit var bondBackend: BondBackend
    private lateinit var userPool: CognitoUserPool

    /**
     * Stores the listener and backend, then builds the user pool from the loaded AWS configuration
     * with a default `ClientConfiguration`.
     */
    fun setup(context: Context, backendListener: BackendListener?, bondBackend: BondBackend) {
        CognitoHelper.backendListener = backendListener
        CognitoHelper.bondBackend = bondBackend

        val awsConfigurationInfo = ConfigurationHelper.loadAwsConfigurationInfo(context)

        // If the configuration or its Cognito section is null, `userPool` is left uninitialised,
        // and any later access to it throws `UninitializedPropertyAccessException`.
        awsConfigurationInfo?.cognitoConfigurationInfo?.also { cognitoConfigInfo ->
            userPool = CognitoUserPool(
                    context,
                    cognitoConfigInfo.userPoolId,
                    cognitoConfigInfo.clientId,
                    cognitoConfigInfo.clientSecret,
                    ClientConfiguration(),
                    cognitoConfigInfo.awsRegion)
        }
    }

    /**
     * Returns true only when both hold: the pool has a cached current user and the stored
     * logged-in flag is set, so clearing either one counts as signed out.
     */
    fun isUserSignedIn(): Boolean {
        return (userPool.currentUser != null) && SharedPreferencesHelper.isUserLoggedIn()
    }

    /**
     * The email is passed as the Cognito username, and name and email are sent as user attributes.
     * The sign-up Completable is concatenated with `signIn(email, password)`, so sign-in runs only
     * after sign-up completes, and a sign-up error ends the chain without signing in.
     */
    fun signUp(name: String, email: String, password: String): Completable {

        val userAttributes = CognitoUserAttributes()
        userAttributes.addAttribute("name", name)
        userAttributes.addAttribute("email", email)

        return Completable.create { emitter ->
            if (!ConnectivityHelper.isConnectedToInternet()) {
                emitter.onErrorNotDisposed(Throwable("Internet is not available."))
                return@create
            }

            userPool.signUpInBackground(email, password, userAttributes, null, object : SignUpHandler {
                override fun onSuccess(user: CognitoUser?, signUpConfirmationState: Boolean, cognitoUserCodeDeliveryDetails: CognitoUserCodeDeliveryDetails?) {
                    emitter.onCompleteNotDisposed()
                }

                override fun onFailure(exception: Exception?) {
                    // A null exception is replaced by a plain `Throwable` so an error is still
                    // emitted.
                    val amazonServiceException = exception ?: Throwable()
                    BondLogger.logError(amazonServiceException)

                    // Only a service error with code `UsernameExistsException` is mapped to
                    // `EMAIL_ALREADY_IN_USE`; every other failure passes through unchanged.
                    val result = if(amazonServiceException is AmazonServiceException) {
                        val errorCode = amazonServiceException.errorCode

                        if (errorCode == "UsernameExistsException") {
                            BackendError(amazonServiceException, BackendErrorType.EMAIL_ALREADY_IN_USE)
                        } else {
                            amazonServiceException
                        }
                    } else {
                        amazonServiceException

                    }

                    emitter.onErrorNotDisposed(result)

                }
            })
        }.observeOn(Schedulers.io())
                .concatWith(signIn(email, password))
                .subscribeOn(Schedulers.io())

    }

    /**
     * Authenticates with the email and password, then uses `andThen` to fetch the user account.
     * The whole Completable completes only when both authentication and the fetch succeed.
     */
    fun signIn(email: String, password: String) = Completable.create { emitter ->
        if (!ConnectivityHelper.isConnectedToInternet()) {
            emitter.onErrorNotDisposed(Throwable("Internet is not available."))
            return@create
        }
        val authenticationDetails = AuthenticationDetails(email, password, null)
        // Selects username/password authentication rather than the SRP flow.
        authenticationDetails.authenticationType = "USER_PASSWORD"

        // `initiateUserAuthentication` returns a task, and the trailing `run()` executes it inside
        // this create block.
        userPool.getUser(email).initiateUserAuthentication(authenticationDetails, object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                // The token is saved here, but the logged-in flag stays unset until the account
                // fetch below succeeds. If the session or its token is null, null is stored.
                SharedPreferencesHelper.setAccessToken(userSession?.accessToken?.jwtToken)
                emitter.onCompleteNotDisposed()
            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            }

            override fun onFailure(exception: Exception) {
                // A failed attempt clears the logged-in flag even if a previous session had set
                // it.
                SharedPreferencesHelper.setUserLoggedIn(false)

                var result: Throwable = exception
                BondLogger.logError(exception)
                // `fromException` can return null for unrecognised errors; in that case the
                // original exception is emitted.
                val backendError = BackendError.fromException(exception)

                if (backendError != null) {
                    // An unknown user is reported the same way as wrong credentials
                    result = if(backendError.type == BackendErrorType.USER_NOT_FOUND) {
                        BackendError(exception, BackendErrorType.NOT_AUTHORIZED)

                    } else {
                        backendError
                    }
                }
                emitter.onErrorNotDisposed(result)
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            }

            override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
            }

        }, true).run()
    }.andThen(
            fetchUserAccount()
                    .doOnSuccess {
                        // The logged-in flag is set and the listener gets the account's email, id
                        // and account code only after the account has been fetched.
                        SharedPreferencesHelper.setUserLoggedIn(true)
                        backendListener?.onUserLoggedIn(it.email, it.id, it.accountCode)
                    }
                    .ignoreElement()
    )

    /**
     * Asks the pool's current user for a session and emits its access token, storing it first. A
     * missing token is emitted and stored as an empty string.
     */
    fun refreshSession(): Single<String> = Single.create<String> {emitter ->
        userPool.currentUser.getSession(object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                val accessToken = userSession?.accessToken?.jwtToken ?: ""
                SharedPreferencesHelper.setAccessToken(accessToken)
                emitter.onSuccessNotDisposed(accessToken)
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            }

            // Credentials are requested when the session can no longer be refreshed
            override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
                // Signing out clears the stored state and fires `onUserLoggedOut` before
                // `onTokenExpired` is sent.
                signOut()
                backendListener?.onTokenExpired()
                emitter.onErrorNotDisposed(Throwable("Refresh token expired"))
            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            }

            override fun onFailure(exception: Exception?) {
                // A null exception becomes a plain `Throwable` so the Single still fails.
                val result = exception ?: Throwable()
                BondLogger.logError(result)
                emitter.onErrorNotDisposed(result)
            }
        })
    }

    /**
     * Delegates to `bondBackend`, which must have been set by `setup`.
     */
    private fun fetchUserAccount(): Single<UserAccount> {
        return bondBackend.fetchUserAccount()
    }


    /**
     * Clears every stored user field and the token, then clears the pool's cached user, then
     * notifies the listener. After this, `isUserSignedIn` returns false.
     */
    fun signOut() {
        SharedPreferencesHelper.setUserLoggedIn(false)
        SharedPreferencesHelper.setUserID(null)
        SharedPreferencesHelper.setUserName(null)
        SharedPreferencesHelper.setUserEmail(null)
        SharedPreferencesHelper.setAccountCode(null)
        SharedPreferencesHelper.setAccessToken(null)
        userPool.currentUser.signOut()
        backendListener?.onUserLoggedOut()
    }

    /**
     * Completes a password reset by confirming the new password with the verification code sent to
     * the user.
     */
    fun setNewPassword(email: String, password: String, verificationCode: String): Completable {
        return Completable.create { emitter ->
            if (!ConnectivityHelper.isConnectedToInternet()) {
                emitter.onErrorNotDisposed(Throwable("Internet is not available."))
                return@create
            }
            userPool.getUser(email).confirmPassword(verificationCode, password, object : ForgotPasswordHandler {
                override fun onSuccess() {
                    emitter.onCompleteNotDisposed()
                }

                override fun getResetCode(continuation: ForgotPasswordContinuation?) {
                    // A request for a reset code is also treated as completion, just like
                    // `onSuccess`.
                    emitter.onCompleteNotDisposed()
                }

                override fun onFailure(exception: Exception) {
                    // Recognised Cognito errors become a `BackendError`; any other error is
                    // emitted as the raw exception.
                    val backendError: Throwable? = BackendError.fromException(exception)
                    val result = backendError ?: exception

                    emitter.onErrorNotDisposed(result)
                }
            })
        }
    }

    /**
     * Changes the password of the pool's current user. There is no connectivity check here, so
     * offline failures arrive through `onFailure`.
     */
    fun changePassword(currentPassword: String, newPassword: String): Completable {
        return Completable.create { emitter ->
            userPool.currentUser.changePassword(currentPassword, newPassword, object : GenericHandler {
                override fun onSuccess() {
                    emitter.onCompleteNotDisposed()
                }

                override fun onFailure(exception: Exception) {
                    // The same error mapping as `setNewPassword`: a `BackendError` when one is
                    // recognised, otherwise the raw exception.
                    val backendError: Throwable? = BackendError.fromException(exception)
                    val result = backendError ?: exception
                    emitter.onErrorNotDisposed(result)
                }
            })
        }
    }
}
