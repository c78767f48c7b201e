package io.brivenia.bondapp.shared.extensions

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Returns the first [CollapsingToolbarLayout] child if present.
 */
val AppBarLayout.collapsingToolbar: CollapsingToolbarLayout?
    get() {
        for (i in 0..childCount) {
            (getChildAt(i) as? CollapsingToolbarLayout)?.let { return it }
        }
        return null
    }

/**
 * Toggle whether the [AppBarLayout] can be dragged for collapse/expand.
 * Must be applied when the view is attached to a [androidx.coordinatorlayout.widget.CoordinatorLayout].
 */
fun AppBarLayout.setCollapsible(collapsible: Boolean) {
    // No-op unless the bar sits in a CoordinatorLayout.
    val params = getLayoutParams() as? CoordinatorLayout.LayoutParams
    if (params != null) {
        // A behavior is created if none is set. If an existing behavior is not an
        // AppBarLayout.Behavior, no drag callback is set.
        if (params.behavior == null) {
            params.behavior = AppBarLayout.Behavior()
        }
        (params.behavior as? AppBarLayout.Behavior)?.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            // The value is captured when this is called; call again to change it.
            override fun canDrag(appBarLayout: AppBarLayout): Boolean = collapsible
        })
    }
}

/**
 * Disable scrolling/collapsing on the first child of the [AppBarLayout].
 */
fun AppBarLayout.makeNotScrollable() {
    val child = getChildAt(0)
    if (child != null) {
        val params = child.layoutParams as? AppBarLayout.LayoutParams
        // With scroll flags 0, the child neither scrolls off nor collapses.
        params?.scrollFlags = 0
        child.layoutParams = params
    }
}
