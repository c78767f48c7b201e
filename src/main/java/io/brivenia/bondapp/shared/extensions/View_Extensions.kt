/*
 * Helpers for Android views: run code once layout has happened, set theme ripple foregrounds, fade
 * out, enable or disable with a matching alpha, split touch down and up events, find a descendant
 * by type breadth-first, and test whether a view lies wholly inside an ancestor's bounds.
 * doOnLayout builds on doOnNextLayout, and findDescendant builds on findDescendantOfType.
 */
package io.brivenia.bondapp.shared.extensions

import android.graphics.Rect
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import kotlin.collections.ArrayDeque

inline fun View.doOnNextLayout(crossinline action: (view: View) -> Unit) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removing itself first makes the listener fire only once, on the next layout pass.
            view.removeOnLayoutChangeListener(this)
            action(view)
        }
    })
}

inline fun View.doOnLayout(crossinline action: (view: View) -> Unit) {
    // Runs right away only when the view is laid out and no layout is pending; otherwise it waits
    // for the next pass.
    if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
        action(this)
    } else {
        doOnNextLayout {
            action(it)
        }
    }
}

fun View.addRipple() {
    val outValue = TypedValue()
    // Resolving with resolveRefs set to true yields the drawable's resource id for the current
    // theme.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    foreground = context.getDrawable(outValue.resourceId)
}

fun View.addBorderlessRipple() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
    foreground = context.getDrawable(outValue.resourceId)
}

fun View.fadeOutAndHide() {
    this.apply {
        // Alpha stays at 0 after hiding, so showing the view again needs alpha restored.
        animate().setDuration(300L).alpha(0F).withEndAction { visibility = View.GONE }.start()
    }
}

fun View.disable() {
    isEnabled = false
    isClickable = false
    alpha = 0.4f
}

fun View.enable() {
    isEnabled = true
    isClickable = true
    alpha = 1f
}

fun View.setButtonListener(actionDown: () -> Unit, actionUp: () -> Unit) {
    this.setOnTouchListener(View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                actionDown.invoke()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                actionUp.invoke()
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        false
    })
}

fun <T : View> View.findDescendantOfType(klass: Class<T>): T? {
    val queue = ArrayDeque<View>()
    // The start view itself is tested first; because the search is breadth-first, the shallowest
    // match wins.
    queue.add(this)
    while (queue.isNotEmpty()) {
        val current = queue.removeAt(0)
        if (klass.isInstance(current)) {
            return current as T
        } else if (current is ViewGroup) {
            for (index in 0 until current.childCount) {
                queue.add(current.getChildAt(index))
            }
        }
    }
    return null
}

inline fun <reified T : View> View.findDescendant(): T? = findDescendantOfType(T::class.java)

fun View.isFullyVisibleIn(ancestor: ViewGroup): Boolean {
    val rect = Rect()
    if (visibility != View.VISIBLE || !isAttachedToWindow) return false
    this.getDrawingRect(rect)
    // Maps the view's drawing rect into the ancestor's coordinates so it can be compared with the
    // ancestor's own box from 0,0 to width,height.
    ancestor.offsetDescendantRectToMyCoords(this, rect)
    return Rect(0, 0, ancestor.width, ancestor.height).contains(rect)
}
