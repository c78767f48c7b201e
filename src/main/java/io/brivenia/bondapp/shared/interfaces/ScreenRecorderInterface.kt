/*
 * Declares what a screen recorder must provide: starting, setting identity, and masking or
 * unmasking given views, all text fields or the screen.
 */
package io.brivenia.bondapp.shared.interfaces

import android.view.View

interface ScreenRecorderInterface {
    fun start()
    fun setUserIdentity()
    fun occludeSensitiveView(v: View?)
    fun unOccludeSensitiveView(v: View?)
    fun occludeAllTextFields(ignoreMatchedIds:Boolean)
    fun occludeSensitiveViewWithoutGesture(v: View?)
    fun occludeSensitiveScreen(onePasswordView:Boolean)
}
