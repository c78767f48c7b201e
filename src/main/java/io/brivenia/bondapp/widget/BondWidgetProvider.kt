/*
 * Receives the widget's broadcasts. System update and resize events rebuild each widget through a
 * fresh BondWidgetUpdater. A button tap arrives as "execute_command" with the widget id and JSON
 * control data, which is decoded and passed to `requestSendAction`. The result returns through the
 * companion's `showFeedback` as a "command_response" broadcast to this same provider, which then
 * has the updater show it. No state is kept here between broadcasts.
 */
package io.brivenia.bondapp.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.RemoteControlData

class BondWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray?) {
        BondLogger.logDebug("onUpdate called")
        // With a null context or id array, no widget is updated.
        if (context == null || appWidgetIds == null) {
            return
        }
        for (appWidgetId in appWidgetIds) {
            BondLogger.logDebug("updating WidgetID: $appWidgetId")
            BondWidgetUpdater(context, appWidgetManager, appWidgetId).requestUpdate()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The superclass dispatches the standard widget actions, such as update and options
        // change, before the custom actions below are matched.
        super.onReceive(context, intent)
        BondLogger.logDebug("onReceive called with action: ${intent?.action}")
        if (context == null || intent == null) {
            return
        }
        when (intent.action) {
            "execute_command" -> executeCommand(context, intent)
            "command_response" -> setCommandFeedback(context, intent)
        }
    }

    private fun setCommandFeedback(context: Context, intent: Intent) {
        // Zero is the default when the extra is missing, and it is also AppWidgetManager's invalid
        // id, so such broadcasts are dropped.
        val widgetID = intent.getIntExtra("widget_id", 0)
        if (widgetID == 0) {
            return
        }
        // A missing result extra counts as failure.
        val response = intent.getBooleanExtra("widget_command_response", false)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        BondWidgetUpdater(
            context,
            appWidgetManager,
            widgetID
        )
            .showFeedback(response)
    }

    private fun executeCommand(context: Context, intent: Intent) {
        val widgetID = intent.getIntExtra("widget_id", 0)
        BondLogger.logDebug("onReceive called to Execute Command on WidgetID: $widgetID")
        if (widgetID == 0) {
            return
        }
        // A broadcast without control JSON is ignored.
        val remoteControlDataString = intent.getStringExtra("widget_control") ?: return
        val remoteControlData = RemoteControlData.fromJsonString(remoteControlDataString)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        BondWidgetUpdater(
            context,
            appWidgetManager,
            widgetID
        )
            .requestSendAction(remoteControlData)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        BondLogger.logDebug("onAppWidgetOptionsChanged called for WidgetID: $appWidgetId")
        if (context == null) {
            return
        }
        // A resize or options change triggers a full rebuild of that widget.
        BondWidgetUpdater(context, appWidgetManager, appWidgetId).requestUpdate()
    }

    companion object {

        /**
         * Sends an explicit broadcast to this provider; its action and extra keys must match those
         * read in `setCommandFeedback`.
         */
        fun showFeedback(
            context: Context,
            widgetID: Int,
            success: Boolean
        ) {
            val intent = Intent(context, BondWidgetProvider::class.java).apply {
                action = "command_response"
                putExtra("widget_command_response", success)
                putExtra("widget_id", widgetID)
            }
            context.sendBroadcast(intent)
        }
    }
}
