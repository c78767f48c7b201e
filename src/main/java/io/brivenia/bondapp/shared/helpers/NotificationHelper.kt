/*
 * Registers one notification channel for each BondNotificationChannel entry, using its ID, its
 * localized name and its optional description, all at default importance.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import io.brivenia.bondapp.shared.notifications.BondNotificationChannel

object NotificationHelper {
    fun setup(appContext: Context) {
        // If version is at least Android 8 (SDK 26, Oreo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (bondNotificationChannel in BondNotificationChannel.entries) {
                val notificationChannel = NotificationChannel(
                    bondNotificationChannel.channelID,
                    appContext.getString(bondNotificationChannel.channelNameResourceID),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                bondNotificationChannel.channelDescriptionResourceID?.let { channelDescriptionResourceID ->
                    notificationChannel.description = appContext.getString(channelDescriptionResourceID)
                }
                // Creating a channel whose ID already exists does not add a second one, so running
                // setup on every start keeps the same set of channels.
                manager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
