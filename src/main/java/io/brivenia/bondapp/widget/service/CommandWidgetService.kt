/*
 * Runs a device command from a home-screen widget inside a short-lived foreground service.
 * startService packs a WidgetCommand into the intent as JSON, and onStartCommand parses it and
 * puts up a minimal-priority progress notification. It then sends the command's action and
 * argument to the backend on an IO thread, choosing the cloud or the local call from the widget
 * configuration. Results come back on the main thread, where the widget is told of success or
 * failure and analytics records the outcome. A counter of commands in flight, shared by all
 * starts, decides when the service stops itself.
 */
package io.brivenia.bondapp.widget.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.pokos.WidgetCommand
import io.brivenia.bondapp.widget.BondWidgetProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.WidgetConfiguration
import brivenia.io.bondcommons.enums.RequestorUUID
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class CommandWidgetService : Service() {

    companion object {
        const val CHANNEL_ID = "bond_command_widget_service"

        fun startService(context: Context, widgetCommand: WidgetCommand) {
            val intent = Intent(context, CommandWidgetService::class.java)
                .putExtra("widget_command", widgetCommand.toJsonString())
            // From Android O a service started this way must call startForeground soon after
            // starting, which onStartCommand does for every start.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Holds every backend subscription so onDestroy can cancel calls that are still running when
     * the service goes away.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Incremented in sendCommand and decremented in both result callbacks, all of which run on the
     * main thread because results are observed there.
     */
    private var pendingCommands = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val widgetCommand = intent
            ?.getStringExtra("widget_command")
            ?.run(WidgetCommand::fromJsonString)
        // Reached when the intent or its extra is missing, or when fromJsonString yields null.
        // Widget id 0 is used for the failure feedback because no configuration is known.
        if (widgetCommand == null) {
            BondLogger.reportError(
                "WidgetCommand is null!",
                LoggerFakeException("WidgetCommand is null!")
            )
            showFeedback(0, false)
            createNotificationChannel()
            // The foreground start still happens on this path, so it comes before stopIfIdle can
            // stop the service. If another command is still pending, the service keeps running.
            startServiceCompat(createNotification())
            stopIfIdle()
        } else {
            createNotificationChannel()
            startServiceCompat(createNotification())
            sendCommand(
                widgetConfig = widgetCommand.config,
                action = widgetCommand.action,
                argument = widgetCommand.argument
            )
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so an
        // interrupted command is not retried.
        return START_NOT_STICKY
    }

    private fun startServiceCompat(notification: Notification) {
        // From API 29 the overload that declares a data-sync foreground type is used. Both
        // branches use notification id 1, so repeated starts replace the same notification.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }
    }

    @Suppress("InlinedApi")
    private fun createNotificationChannel() {
        // Notification channels exist only from Android O. Before that, the priority set on the
        // notification itself applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.widget_service_channel_name),
            NotificationManager.IMPORTANCE_MIN,
        )
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification = NotificationCompat
        .Builder(this, CHANNEL_ID)
        .setContentTitle(getString(R.string.notification_service_title))
        .setSmallIcon(R.drawable.ic_bond_logo)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setProgress(1000, 0, true)
        .build()

    private fun sendCommand(widgetConfig: WidgetConfiguration, action: String, argument: Any?) {
        val bondID = widgetConfig.bondID
        val deviceID = widgetConfig.deviceID
        val widgetId = widgetConfig.widgetID
        // Example: two quick taps start two commands and the counter reaches 2. The first result
        // brings it to 1 and keeps the service alive, and the second brings it to 0 and stops it.
        pendingCommands++
        val disposable =
            (if (widgetConfig.isCloudDevice) {
                BondSDK.backend.executeCloudDeviceAction(
                    bondID,
                    deviceID,
                    action,
                    argument,
                    RequestorUUID.ANDROID_WIDGET
                ).ignoreElement()
            } else {
                BondSDK.backend.executeDeviceAction(
                    bondID,
                    deviceID,
                    action,
                    argument,
                    RequestorUUID.ANDROID_WIDGET
                )
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        showFeedback(widgetId,true)
                        AnalyticsHelper.logWidgetCommandSent(bondID,deviceID,action,argument,true)
                        BondLogger.logDebug("Command sent")
                        // The service stops only once no other command is still pending.
                        pendingCommands--
                        stopIfIdle()
                    },
                    {
                        // A failure takes the same path with false, so the counter drops on either
                        // outcome.
                        showFeedback(widgetId,false)
                        AnalyticsHelper.logWidgetCommandSent(bondID,deviceID,action,argument,false)
                        BondLogger.logError(it)
                        pendingCommands--
                        stopIfIdle()
                    }
                )
        compositeDisposable.add(disposable)
    }

    private fun stopIfIdle() {
        if (pendingCommands == 0) stopSelf()
    }

    /**
     * The widget provider draws the result for the given widget id.
     */
    private fun showFeedback(widgetID: Int, success: Boolean) {
        BondWidgetProvider.showFeedback(
            this,
            widgetID,
            success
        )
    }
}
