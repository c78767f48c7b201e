package io.brivenia.bondapp.shared.helpers

import android.app.Application
import android.content.Context

/**
 * Provides access to the application context for use in utility classes
 * and other components that need context access outside of UI components.
 */
object AppContextProvider {
    /**
     * Holding the Application rather than an Activity keeps the context valid for the whole
     * process.
     */
    private var application: Application? = null

    /**
     * Initialize the provider with the application instance.
     */
    fun initialize(app: Application) {
        application = app
    }

    /**
     * Get the application context.
     * Throws IllegalStateException if not initialized.
     */
    val context: Context
        get() {
        // initialize must run first. Otherwise this and getString throw.
        return application
            ?: throw IllegalStateException("AppContextProvider not initialized")
    }

    /**
     * Get a string resource by ID.
     * Convenience method for easy string access.
     */
    fun getString(resId: Int): String {
        return context.getString(resId)
    }
}
