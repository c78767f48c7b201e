package io.brivenia.bondcommons.interfaces

import android.content.Context

/**
 * Callback interface for updating Bond widgets.
 */
interface WidgetUpdateListener {
    /**
     * Updates all widgets.
     */
    fun updateAllWidgets(context: Context)
}
