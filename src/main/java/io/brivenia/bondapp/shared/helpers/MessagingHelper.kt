/*
 * Wraps the Zendesk messaging SDK in one shared instance. setup must run first: it clears any old
 * instance and initializes Zendesk with the Android channel key. On success it stores the
 * instance, registers the FCM push token, applies base tags and logs the user in with a token from
 * the backend. Every other method acts through the stored instance and does nothing while it is
 * null, so calls made before initialization finishes or after logout have no effect. Conversation
 * tags go back to the base set each time messaging is shown, unless the caller keeps tags set just
 * before.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.ZendeskKeys
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK
import zendesk.android.Zendesk
import zendesk.logger.Logger
import zendesk.messaging.android.DefaultMessagingFactory
import zendesk.messaging.android.push.PushNotifications

object MessagingHelper {

    private var instance: Zendesk? = null
    private val compositeDisposable = CompositeDisposable()

    /**
     * Depends only on remote config having an Android channel key; isInitialize instead reports
     * whether setup has completed.
     */
    val hasMessaging: Boolean
        get() = RemoteConfigsHelper.getZendeskKeys()?.androidChannelKey != null

    val isInitialize: Boolean
        get() = instance != null

    fun setup(
        appContext: Context,
        zendeskKeys: ZendeskKeys,
        onSetupSuccess: (() -> Unit)? = null
    ) {
        // Clearing first keeps isInitialize false until the new initialization succeeds; a missing
        // channel key leaves it null.
        instance = null
        zendeskKeys.androidChannelKey?.let { channelKey ->
            Zendesk.initialize(
                appContext,
                channelKey,
                { zendesk ->
                    instance = zendesk
                    FCMHelper.fetchRegistrationToken { token ->
                        PushNotifications.updatePushNotificationToken(token)
                    }
                    Logger.setLoggable(false)
                    // Apply base tags
                    instance?.messaging?.setConversationTags(getBaseTags())
                    // Login calls loginUser on the instance stored just above, so it must come
                    // after that assignment.
                    loginInMessaging(onSetupSuccess)
                },
                { error ->
                    BondLogger.logError(error)
                },
                DefaultMessagingFactory()
            )
        }
    }

    fun logout(): Maybe<Boolean> {
        instance?.messaging?.clearConversationTags()
        instance?.messaging?.clearConversationFields()
        // With no instance, neither callback runs, so this Maybe emits nothing and does not
        // complete.
        return Maybe.create { emitter ->
            instance?.logoutUser({
                emitter.onSuccess(true)
                // The instance is dropped only on a successful logout; on failure false is emitted
                // and the instance is kept.
                instance = null
            }, {
                BondLogger.logError(it)
                emitter.onSuccess(false)
            })
        }
    }

    /**
     * Pass true after setRecordingErrorTags so those tags are not replaced by the base set before
     * the conversation opens.
     */
    fun showMessaging(context: Context, skipTagReset: Boolean = false) {
        if (!skipTagReset) {
            resetToBaseTags()
        }
        instance?.messaging?.showMessaging(context)
    }

    // Sets conversation tags describing a recording error
    fun setRecordingErrorTags(errorType: String, attemptCount: Int) {
        // For example, errorType "timeout" and attemptCount 3 give the base tags plus
        // "recording_error_support", "error_type:timeout" and "attempt_count:3", replacing the
        // previous tags.
        val tags = getBaseTags().toMutableList()
        tags += "recording_error_support"
        tags += "error_type:$errorType"
        tags += "attempt_count:$attemptCount"
        instance?.messaging?.setConversationTags(tags)
    }

    // Reset tags to base state
    fun resetToBaseTags() {
        instance?.messaging?.setConversationTags(getBaseTags())
    }

    // Base tags that should always be applied
    private fun getBaseTags(): List<String> {
        return mutableListOf(
            "android",
            "mobile",
            "android_app_version_2.65.0-master1"
        )
    }

    private fun loginInMessaging(successCallback: (() -> Unit)? = null) {
        // The user ID result is discarded; only the messaging token reaches loginUser. The backend
        // calls run on the IO scheduler and the result is handled on the main thread.
        compositeDisposable.add(BondSDK.backend.fetchUserId()
            .flatMap { BondSDK.backend.getMessagingToken() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                instance?.loginUser(it, {
                    FCMHelper.fetchRegistrationToken { token ->
                        PushNotifications.updatePushNotificationToken(token)
                        // The success callback waits until after login and the push token fetch,
                        // not just initialization.
                        successCallback?.invoke()
                    }
                }, { error ->
                    BondLogger.logError(error)
                })
            }, {
                BondLogger.logError(it)
            }))
    }
}
