/*
 * Initialises the Zendesk SDKs and opens their help, ticket, article and chat screens. setup runs
 * core, Guide and AnswerBot initialisation in that order. It then fetches the user id off the main
 * thread and sets either a JWT identity or an anonymous one, and only after that initialises
 * Support. Chat setup follows only when its own two keys exist, and it fills in visitor info, a
 * note, tags and a push token. The shouldShowHelp flag is a one-shot request that
 * showHelpIfRequired consumes.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.content.Intent
import com.zendesk.logger.Logger
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondcommons.pokos.ZendeskKeys
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK
import zendesk.answerbot.AnswerBot
import zendesk.answerbot.AnswerBotEngine
import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.ChatMenuAction
import zendesk.chat.VisitorInfo
import zendesk.classic.messaging.Engine
import zendesk.classic.messaging.MessagingActivity
import zendesk.configurations.Configuration
import zendesk.core.AnonymousIdentity
import zendesk.core.Identity
import zendesk.core.JwtIdentity
import zendesk.core.Zendesk
import zendesk.support.Guide
import zendesk.support.Support
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.guide.ViewArticleActivity
import zendesk.support.request.RequestActivity
import zendesk.support.requestlist.RequestListActivity

object ZendeskHelper {
    var shouldShowHelp = false

    private val compositeDisposable = CompositeDisposable()

    fun setup(context: Context, zendeskKeys: ZendeskKeys) {
        // Setup zendesk only if keys are available
        val zendeskUrl = zendeskKeys.zendeskUrl ?: return
        val zendeskAppID = zendeskKeys.zendeskAppID ?: return
        val zendeskClientID = zendeskKeys.zendeskClientID ?: return

        // Disable zendesk logs
        Logger.setLoggable(false)

        // Init the zenDesk sdk
        Zendesk.init(context, zendeskUrl, zendeskAppID, zendeskClientID)
        // Guide needs the initialised core SDK, and AnswerBot takes both, so this order must hold.
        Guide.init(Zendesk)
        AnswerBot.init(Zendesk, Guide)

        // Support.init runs only inside these callbacks, after an identity is set, so it happens
        // some time after setup returns. The callbacks run on the main thread.
        compositeDisposable.add(BondSDK.backend.fetchUserId()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The fetched user id is used directly as the JWT identity token.
                val identity: Identity = JwtIdentity(it)
                Zendesk.setIdentity(identity)
                Support.init(Zendesk)
            }, {
                // If the id fetch fails, an anonymous identity is used, carrying the email and
                // name when the backend has them.
                BondLogger.logError(it)
                val identityBuilder = AnonymousIdentity.Builder()
                BondSDK.backend.userEmail?.let { email ->
                    identityBuilder.withEmailIdentifier(email)
                }
                BondSDK.backend.userName?.let { name ->
                    identityBuilder.withNameIdentifier(name)
                }
                Zendesk.setIdentity(identityBuilder.build())
                Support.init(Zendesk)
            }))

        // Chat setup starts right after subscribing and does not wait for the identity callback.
        setupChat(

            context,
            zendeskKeys)
    }

    private fun setupChat(context: Context, zendeskKeys: ZendeskKeys) {
        // Setup Chat only if keys are available
        val zendeskChatKey = zendeskKeys.zendeskChatKey ?: return
        // Missing chat keys skip only chat, because core setup has already run.
        val zendeskChatAppID = zendeskKeys.zendeskChatAppID ?: return

        Chat.init(context, zendeskChatKey, zendeskChatAppID)

        if (Chat.providers() != null) {
            val profileProvider = Chat.providers()?.profileProvider()

            // Update user info
            val visitorInfoBuilder = VisitorInfo.builder()

            BondSDK.backend.userEmail?.let {
                visitorInfoBuilder.withEmail(it)
            }

            BondSDK.backend.userName?.let {
                visitorInfoBuilder.withName(it)
            }

            // A null callback means the result of this call is not observed.
            profileProvider?.setVisitorInfo(visitorInfoBuilder.build(), null)

            // Add user note for better support
            profileProvider?.setVisitorNote("Using Android 2.65.0-master1")

            // Add user tags
            profileProvider?.addVisitorTags(listOf("android", "mobile", "android_app_version_2.65.0-master1"), null)

            // FCM token
            FCMHelper.fetchRegistrationToken {
                // The token arrives later, so providers are read again at that point rather than
                // captured from earlier.
                Chat.providers()?.pushNotificationsProvider()?.registerPushToken(it)
            }
        }
    }

    fun showHelpCenter(context: Context) {
        // Configuration for the HelpCenterActivity
        val configuration: Configuration = ViewArticleActivity.builder()
            .withContactUsButtonVisible(false)
            .config()
        HelpCenterActivity.builder()
            .withShowConversationsMenuButton(false)
            .withContactUsButtonVisible(false)
            .show(context, configuration)
    }

    fun showMyTickets(context: Context) {
        // Configuration for the RequestListActivity
        val conversationConfiguration: Configuration = RequestActivity.builder()
            .withRequestSubject("Android ticket")
            .withTags(listOf("android", "mobile", "android_app_version_2.65.0-master1"))
            .config()
        RequestListActivity.builder()
            .show(context, conversationConfiguration)
    }

    fun createNewTicket(context: Context, isFeedback: Boolean = false) {
        // Configuration for the RequestActivity
        val requestConfiguration: Configuration = RequestActivity.builder()
            .withRequestSubject(if (isFeedback) "Android feedback" else "Android ticket")
            .withTags(listOf("android", "mobile", "android_app_version_2.65.0-master1"))
            .config()
        RequestActivity.builder()
            .show(context, requestConfiguration)
    }

    fun showChat(context: Context) {
        // Configuration for the MessagingActivity
        val config: ChatConfiguration = getChatConfiguration()

        // showChat and getChatIntent share the same engines and configuration. This one launches
        // the screen directly.
        MessagingActivity.builder()
            .withEngines(getChatEngines())
            .show(context, config)
    }

    fun getChatIntent(context: Context): Intent {
        // Returns the intent without starting it, so the caller decides how and when to launch it.
        return MessagingActivity.builder()
            .withEngines(getChatEngines())
            .intent(context, getChatConfiguration())
    }

    private fun getChatEngines(): List<Engine> = listOf(
        AnswerBotEngine.engine(),
        ChatEngine.engine())

    private fun getChatConfiguration(): ChatConfiguration {
        return ChatConfiguration.builder()
            .withChatMenuActions(ChatMenuAction.END_CHAT)
            .withPreChatFormEnabled(false)
            .build()
    }

    fun showHelpIfRequired(context: Context): Boolean {
        if (shouldShowHelp) {
            // The flag is cleared before launching, so one request opens help at most once. The
            // return value tells the caller whether help was shown.
            shouldShowHelp = false
            context.startActivity(HelpActivity.buildIntent(context))
            return true
        }
        return false
    }

    fun showArticle(context: Context, articleID: Long) {
        // Opens a single article by id, with the contact button hidden.
        ViewArticleActivity.builder(articleID)
            .withContactUsButtonVisible(false)
            .show(context)
    }

    fun addRecordingErrorTags(errorType: String, attemptCount: Int) {
        // If chat was never initialised, providers is null and neither call does anything. For
        // example, "timeout" and 2 give the note "Recording error support timeout - attempt #2".
        Chat.providers()?.profileProvider()?.addVisitorTags(listOf("recording_error_support"), null)
        Chat.providers()?.profileProvider()?.setVisitorNote("Recording error support $errorType - attempt #$attemptCount")
    }

}
