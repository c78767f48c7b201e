/*
 * Abstraction for setting the user ID and logging events and screen views.
 */
package io.brivenia.bondapp.shared.analytics

interface AnalyticsClient {
    fun setUserID(userID: String?)
    fun logAnalyticsEvent(eventName: String, parameters: Map<String, Any?>? = null)
    fun logScreen(screenName: String)
}
