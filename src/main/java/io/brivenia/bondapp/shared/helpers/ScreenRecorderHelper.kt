/*
 * Implements the screen-recorder and analytics-client interfaces with empty bodies, so every call
 * returns immediately and does nothing.
 */
package io.brivenia.bondapp.shared.helpers

import android.view.View

import io.brivenia.bondapp.shared.analytics.AnalyticsClient
import io.brivenia.bondapp.shared.interfaces.ScreenRecorderInterface

object ScreenRecorderHelper : ScreenRecorderInterface, AnalyticsClient {
    override fun start() {}
    override fun setUserIdentity() {}

    override fun setUserID(userID: String?) {}

    override fun logAnalyticsEvent(eventName: String, parameters: Map<String, Any?>?) {}
    override fun logScreen(screenName: String) {}

    /**
     * The occlusion calls have no effect, so the views and screens passed in are not masked by
     * this object.
     */
    override fun occludeAllTextFields(occlude: Boolean) {}
    override fun occludeSensitiveScreen(occlude: Boolean) {}
    override fun occludeSensitiveViewWithoutGesture(view: View?) {}
    override fun occludeSensitiveView(view: View?) {}
    override fun unOccludeSensitiveView(view: View?) {}
}
