/*
 * A touch-down anywhere on the attached TextView fires the shared callback instead of opening a
 * link. Every touch is reported as consumed, and link spans are never clicked.
 */
package io.brivenia.bondapp.shared.helpers

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

object LinkHelper : LinkMovementMethod() {

    var callback: (() -> Unit) = { }

    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            callback.invoke()
        }
        return true
    }

}
