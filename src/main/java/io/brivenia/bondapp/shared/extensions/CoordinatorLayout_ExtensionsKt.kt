package io.brivenia.bondapp.shared.extensions

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView

/**
 * Requests the coordinator layout scroll its internal scrolling view (NestedScrollView or ScrollView)
 * so the given target view is fully visible. Respects insets and is safe to call after layout passes.
 */
fun CoordinatorLayout.revealInCoordinator(
    target: View,
    smooth: Boolean = true
) {
    // Find an internal scroller
    val scroller: View = findDescendantOfType(NestedScrollView::class.java)
        ?: findDescendantOfType(ScrollView::class.java)
        ?: return

    // Wait for the next layout, then reveal
    scroller.post {
        // The first pass runs after the pending layout. If it requested a scroll, nested scrolling
        // is switched on and a second pass is posted, because the height change in revealIfNeeded
        // only takes effect on the next layout and shifts the rects.
        if (scroller.revealIfNeeded(this, smooth, target)) {
            scroller.isNestedScrollingEnabled = true
            scroller.post {
                scroller.revealIfNeeded(this, smooth, target)
            }
        }
    }
}

/**
 * Gives the scroller's visible area in coordinator coordinates. getDrawingRect includes the scroll
 * offset, so it follows the current scroll position.
 */
private fun View.currentViewport(coordinatorLayout: CoordinatorLayout): Rect {
    val vp = Rect()
    getDrawingRect(vp)
    coordinatorLayout.offsetDescendantRectToMyCoords(this, vp)

    // Subtract the bottom inset of tappable elements such as the navigation bar
    val rootInsets = ViewCompat.getRootWindowInsets(coordinatorLayout)
        ?.getInsets(WindowInsetsCompat.Type.tappableElement())
    val bottom = rootInsets?.bottom ?: 0
    // A viewport ending at 2000 with a 126 bottom inset ends at 1874, so a target under the
    // navigation bar counts as hidden.
    vp.bottom -= bottom

    return vp
}

/**
 * Uses the same mapping as currentViewport, without the inset cut.
 */
private fun View.targetRectInCoordinator(coordinatorLayout: CoordinatorLayout): Rect {
    val r = Rect()
    getDrawingRect(r)
    coordinatorLayout.offsetDescendantRectToMyCoords(this, r)
    return r
}

/**
 * Ensures the given target view is within this view's visible scroll region.
 * If not visible, requests that the target rect be brought on screen and returns the result.
 */
private fun View.revealIfNeeded(
    coordinatorLayout: CoordinatorLayout,
    smooth: Boolean,
    target: View
): Boolean {
    val viewport = currentViewport(coordinatorLayout)
    val targetRect = target.targetRectInCoordinator(coordinatorLayout)

    // Only a fully contained target skips scrolling. A partly visible one still scrolls.
    if (viewport.contains(targetRect)) return false

    // Reassigning layoutParams requests a new layout, so the new height applies only after this
    // pass.
    this.layoutParams?.let {
        it.height = ViewGroup.LayoutParams.MATCH_PARENT  // let the scroller fill its parent
        this.layoutParams = it
    }

    // The returned value tells the caller whether to run a second pass.
    val scrolled = coordinatorLayout.requestChildRectangleOnScreen(this, targetRect, smooth)
    return scrolled
}
