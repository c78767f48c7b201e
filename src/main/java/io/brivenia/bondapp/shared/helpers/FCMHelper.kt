/*
 * Caches the Firebase Cloud Messaging registration token and hands it to callers. setup requests
 * the token and, on success, stores it and then runs and clears every callback that
 * fetchRegistrationToken queued while no token was cached. resetFCMRegistrationToken drops the
 * cache, deletes the token and calls setup again, so later requests wait for the new token.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import brivenia.io.bondcommons.BondLogger

object FCMHelper {
    private var fcmRegistrationToken: String? = null
    private val fcmRegistrationTokenCallbacks: MutableList<(String) -> Unit> = ArrayList()

    fun setup() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                BondLogger.logError("Failed to retrieve FCM registration token",
                        task.exception)
                // On failure or a null token, the queued callbacks are kept and run only after a
                // later successful setup.
                return@addOnCompleteListener
            }
            val registrationToken: String? = task.result
            if (registrationToken == null) {
                BondLogger.logDebug("FCM registration token is null")
                return@addOnCompleteListener
            }
            fcmRegistrationToken = registrationToken
            for (fcmRegistrationTokenCallback in fcmRegistrationTokenCallbacks) {
                fcmRegistrationTokenCallback.invoke(registrationToken)
            }
            fcmRegistrationTokenCallbacks.clear()
        }
    }

    fun resetFCMRegistrationToken(): Completable {
        return Completable
                .create { emitter ->
                    fcmRegistrationToken = null
                    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { task ->
                        setup()
                        if (task.isSuccessful) {
                            emitter.onComplete()
                        } else {
                            emitter.onError(task.exception
                                    ?: IllegalStateException("Failed to delete FCM registration token"))
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
    }

    fun fetchRegistrationToken(callback: (String) -> Unit) {
        if (fcmRegistrationToken != null) {
            callback.invoke(fcmRegistrationToken!!)
            return
        }
        fcmRegistrationTokenCallbacks.add(callback)
    }
}
