/*
 * Sends the widget update broadcast directly to the app's own widget provider, for every instance
 * placed on the home screen. Because it implements WidgetUpdateListener, code that holds only that
 * interface can trigger the redraw.
 */
package io.brivenia.bondapp.shared.helpers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.brivenia.bondapp.widget.BondWidgetProvider
import io.brivenia.bondcommons.interfaces.WidgetUpdateListener

object WidgetHelper : WidgetUpdateListener {

    /**
     * Asks [BondWidgetProvider] to redraw every widget placed on the home screen. Nothing is sent
     * when there are none.
     */
    override fun updateAllWidgets(context: Context) {
        val widgetIDs = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, BondWidgetProvider::class.java))
        if (widgetIDs.isEmpty()) return

        val intent = Intent(context, BondWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // The IDs tell the provider which widgets to update; AppWidgetProvider passes them on
            // to onUpdate.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs)
        }
        context.sendBroadcast(intent)
    }
}
