/*
 * Receives Firebase Cloud Messaging pushes and decides who shows them. onMessageReceived and the
 * RECEIVE branch of handleIntent both feed handleMessageReceived, where Zendesk Messaging
 * classifies the data. Messaging pushes are shown by that SDK when MessagingHelper is initialized,
 * or otherwise as a local fallback. Other pushes go through showNotification, which consults
 * Zendesk Chat, filters by source and the battery opt-in, and picks a target intent. Every local
 * notification is posted by the four-argument showNotification. New tokens reach Zendesk only once
 * MessagingHelper is initialized.
 */
package io.brivenia.bondapp.shared.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.batterystatus.BatteryStatusActivity
import io.brivenia.bondapp.modules.loginflow.SplashActivity
import io.brivenia.bondapp.shared.helpers.BatteryNotificationHelper
import io.brivenia.bondapp.shared.helpers.MessagingHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import java.util.Random
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.toJsonObject
import zendesk.chat.Chat
import zendesk.chat.PushData
import zendesk.chat.PushNotificationsProvider
import zendesk.messaging.android.push.PushNotifications
import zendesk.messaging.android.push.PushResponsibility

class BondNotificationsService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // This path passes false for hasAppOpen, so a non-messaging push shown from here opens
        // SplashActivity.
        handleMessageReceived(message, false)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is forwarded to Zendesk only when MessagingHelper reports it is initialized;
        // otherwise this method does not pass it on.
        if(MessagingHelper.isInitialize) PushNotifications.updatePushNotificationToken(token)
    }

    override fun handleIntent(intent: Intent?) {
        try {
            // RECEIVE intents with extras skip the default handling and are processed here with
            // hasAppOpen true. Every other intent gets the default FirebaseMessagingService
            // handling.
            if(intent?.action == "com.google.android.c2dm.intent.RECEIVE" && intent.extras != null) {
                handleMessageReceived(RemoteMessage(intent.extras!!), true)
            } else { super.handleIntent(intent) }
        } catch (ex: Exception) {
            // If the custom handling throws, the error is logged and the default handling runs as
            // a fallback.
            BondLogger.logError("Error handling notification intent", ex)
            super.handleIntent(intent)
        }
    }

    private fun handleMessageReceived(message: RemoteMessage, hasAppOpen: Boolean) {
        // Zendesk Messaging decides ownership from the data map. Pushes it owns are shown by the
        // SDK or by the fallback, ones it should not display are dropped, and all others go to
        // showNotification.
        when(PushNotifications.shouldBeDisplayed(message.data)) {
            // If the Messaging SDK is not initialized, a local notification that opens
            // SplashActivity is built instead.
            PushResponsibility.MESSAGING_SHOULD_DISPLAY ->
                if(MessagingHelper.isInitialize)
                    PushNotifications.displayNotification(applicationContext, message.data)
                else
                    showMessagingNotification(message)
            PushResponsibility.MESSAGING_SHOULD_NOT_DISPLAY -> {}
            PushResponsibility.NOT_FROM_MESSAGING -> showNotification(message, hasAppOpen)
        }
    }

    private fun showNotification(message: RemoteMessage, hasAppOpen: Boolean = false) {
        // Zendesk
        var title = message.notification?.title
        var body = message.notification?.body
        val messagingData = message.data
        // Title, body and channel start from the notification payload. The channel becomes OTHER
        // when the payload's channel ID is missing or unknown.
        var channel = BondNotificationChannel.fromChannelID(message.notification?.channelId)

        // Zendesk Chat may not be available. A null provider or result leaves the payload's title,
        // body and channel unchanged and messagingType null.
        val provider: PushNotificationsProvider? = Chat.providers()?.pushNotificationsProvider()
        val processedResult: PushData? = provider?.processPushNotification(message.data)

        var messagingType: PushData.Type? = null

        processedResult?.let {
            messagingType = it.type
            // A Chat message replaces the title with the support string and the body with the chat
            // text, and moves it to the BOND_SUPPORT channel.
            if (it.type == PushData.Type.MESSAGE) {
                title = getString(R.string.bond_support)
                body = it.message
                channel = BondNotificationChannel.BOND_SUPPORT
            }
        }

        // Only a push whose data source is battery_status, with battery notifications enabled,
        // gets past the next check. Any other source, Chat messages included, returns before
        // anything is shown.
        val shouldShowNotification =
            messagingData["source"] == BondNotificationChannel.BATTERY_STATUS.channelID &&
                    BatteryNotificationHelper.areNotificationsEnabled(baseContext)

        // The method also stops when both title and body are null, for example on a data-only push
        // that is not a Chat message.
        if((title == null && body == null) || !shouldShowNotification) return

        // Intent priority is as follows. An external_link opens a view intent for that URI;
        // otherwise a Chat message opens the Zendesk chat; otherwise buildNotificationIntent picks
        // an app screen.
        val intent =
            messagingData["external_link"]?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
                ?: if (messagingType == PushData.Type.MESSAGE)
                    ZendeskHelper.getChatIntent(this)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                else
                    buildNotificationIntent(messagingData, hasAppOpen)

        showNotification(title, body, intent, channel.channelID)
    }

    private fun showMessagingNotification(message: RemoteMessage) {
        // Tapping the fallback notification opens SplashActivity with show_messaging set to true.
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("show_messaging", true)

        // The message field is parsed as JSON: its name becomes the title and its text becomes the
        // body. Each is null when the field or key is missing.
        val messageJSON = message.data["message"]?.toJsonObject()
        val title = messageJSON?.get("name")?.asString
        val body = messageJSON?.get("text")?.asString

        showNotification(title, body, intent, BondNotificationChannel.BOND_SUPPORT.channelID)
    }

    private fun buildNotificationIntent(data: Map<String, String>, hasAppOpen: Boolean): Intent {
        val source = data["source"]
        val businessCardEmail = data["business_card_email"]

        // When hasAppOpen is false, every source goes to SplashActivity. When it is true,
        // battery_status opens BatteryStatusActivity directly and anything else opens
        // SplashActivity.
        val targetActivity = if(!hasAppOpen)
            SplashActivity::class.java
        else when(source) {
            BondNotificationChannel.BATTERY_STATUS.channelID -> BatteryStatusActivity::class.java
            else -> SplashActivity::class.java
        }

        return Intent(this, targetActivity)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply {
                // A business_card_review push with an email carries that email as an extra,
                // battery_status sets show_battery_status, and other sources add no extras. For
                // example, source battery_status with hasAppOpen true gives BatteryStatusActivity
                // plus show_battery_status=true.
                if(source == "business_card_review" && businessCardEmail != null)
                    putExtra("business_card_email", businessCardEmail)
                else if(source == BondNotificationChannel.BATTERY_STATUS.channelID)
                    putExtra("show_battery_status", true)
            }
    }

    private fun showNotification(
        title: String?,
        body: String?,
        intent: Intent,
        channelID: String
    ) {
        // A random request code keeps this PendingIntent apart from earlier ones, so it does not
        // reuse their extras. ONE_SHOT lets it fire only once, and IMMUTABLE stops the receiver
        // from altering the intent.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            Random().nextInt(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later, the notification appears only if a channel with this ID exists.
        val channelBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelID)
            .setSmallIcon(R.drawable.ic_bond_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A random notification ID makes each push add a new entry rather than replace the
        // previous one.
        notificationManager.notify(Random().nextInt(), channelBuilder.build())
    }
}
