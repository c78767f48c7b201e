/*
 * Activity helpers for common UI chores: screen transitions, hiding the keyboard, the clipboard,
 * status bar styling, safe view lookup, lazy view binding, and sizing a NestedScrollView under an
 * AppBarLayout. The sizing path runs once, at the next pre-draw. It compares the private natural
 * content height with the space left below the app bar. It then either pins the scroll view to
 * that space and makes the bar non-collapsible, or lets the view match its parent and collapse the
 * bar.
 */
package io.brivenia.bondapp.shared.extensions

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.WindowCompat
import androidx.core.widget.NestedScrollView
import androidx.viewbinding.ViewBinding

import com.google.android.material.appbar.AppBarLayout

import io.brivenia.bondapp.R

/**
 * Each view is paired with its own transitionName, so shared elements match only when the target
 * activity uses the same names.
 */
fun Activity.makeSceneTransitionAnimation(views: List<View>): ActivityOptionsCompat =
    ActivityOptionsCompat.makeSceneTransitionAnimation(
        this,
        *views.map { v -> Pair.create(v, v.transitionName) }.toTypedArray()
    )

fun Activity.dismissKeyboard() {
    // With no focused view there is no window token, so nothing is hidden.
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    val windowToken = currentFocus?.windowToken
    if (windowToken != null && imm != null) {
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}

// Sum of the padding of the first child plus the measured heights and
// vertical margins of its visible children.
private fun NestedScrollView.naturalContentHeight(): Int {
    // Only the first direct child is summed; if it is not a ViewGroup the height is 0, which
    // always counts as fitting.
    val container = getChildAt(0) as? ViewGroup ?: return 0
    var sum = container.paddingTop + container.paddingBottom
    for (i in 0 until container.childCount) {
        val child = container.getChildAt(i)
        // GONE children take no space, but INVISIBLE ones still count.
        if (child.visibility == View.GONE) continue
        val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
        // Uses measuredHeight, so the sum only means something after a measure pass, which is why
        // callers run it from layout callbacks.
        sum += child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
    }
    return sum
}

fun Activity.adjustScrollableViewHeight(
    appBarLayout: AppBarLayout,
    scrollableView: NestedScrollView,
    expanded: Boolean = true,
    onContentFits: (() -> Unit)? = null
) {
    val rootView = (window.decorView.findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
    // Deferred to pre-draw so the root, app bar and content already have measured heights.
    rootView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removed first so the requestLayout calls below don't run this sizing again.
            if (rootView.viewTreeObserver.isAlive) rootView.viewTreeObserver.removeOnPreDrawListener(this)
            appBarLayout.setExpanded(expanded, false)
            val availableHeight = rootView.measuredHeight - appBarLayout.measuredHeight
            // Example: root 2000, app bar 400 gives 1600 available; with paddingBottom 100,
            // content up to 1500 fits.
            val contentFits = availableHeight - scrollableView.paddingBottom >= scrollableView.naturalContentHeight()

            if (contentFits) {
                scrollableView.layoutParams.height = availableHeight

                if (onContentFits != null) {
                    onContentFits()

                    // The callback may change the content, so the fit is checked again after the
                    // next layout and reverts to the scrolling, collapsible setup if the content
                    // grew.
                    scrollableView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (scrollableView.viewTreeObserver.isAlive) scrollableView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            if (scrollableView.naturalContentHeight() > availableHeight - scrollableView.paddingBottom) {
                                scrollableView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                                appBarLayout.setCollapsible(true)
                                scrollableView.isNestedScrollingEnabled = true
                                scrollableView.requestLayout()
                            } else {
                                appBarLayout.setCollapsible(false)
                                scrollableView.isNestedScrollingEnabled = false
                            }
                        }
                    })

                    scrollableView.requestLayout()
                } else {
                    appBarLayout.setCollapsible(false)
                    scrollableView.isNestedScrollingEnabled = false
                    scrollableView.requestLayout()
                }
            } else {
                scrollableView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                appBarLayout.setCollapsible(true)
                scrollableView.isNestedScrollingEnabled = true
                scrollableView.requestLayout()
            }

            // Returning true lets the current frame draw.
            return true
        }
    })
}

fun Activity.setDefaultNewActivityTransition() {
    // Takes effect only when called right after startActivity or finish.
    overridePendingTransition(R.anim.animation_right_to_middle, R.anim.animation_middle_to_left)
}

fun Activity.copyToClipboard(label: String, text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, text)
    clipboard.setPrimaryClip(clip)
}

fun Activity.setLightStatusBar(isLight: Boolean) {
    // Light mode uses a ghost_white background with dark status bar icons; otherwise the primary
    // colour with light icons.
    val bgColor = if (isLight) R.color.ghost_white else R.color.colorPrimary
    window.statusBarColor = getColor(bgColor)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController?.isAppearanceLightStatusBars = isLight
}

fun <T : View> Activity.findViewByIDOrNull(id: Int): T? {
    return try {
        findViewById<T>(id)
    } catch (e: Throwable) {
        null
    }
}

/**
 * LazyThreadSafetyMode.NONE skips synchronisation, so the binding must first be read on a single
 * thread. The callback receives the binding that is returned.
 */
fun <T : ViewBinding> Activity.viewBinding(bindingInflater: (LayoutInflater) -> T, callback: (T) -> Unit = {}) = lazy(
    LazyThreadSafetyMode.NONE
) {
    bindingInflater(layoutInflater)
    bindingInflater(layoutInflater)
        .apply { callback(this) }
}
