/*
 * Helpers for a RecyclerView's animations, decorations, status-bar padding, swipe-to-refresh and
 * scrolling to the end of the list. runAfterAllAnimations keeps re-posting itself until no
 * animation is running. The swipe-to-refresh and scroll helpers act only with a
 * FlexboxLayoutManager or a LinearLayoutManager. smoothScrollToBottomIfNearEnd decides whether a
 * scroll is wanted and then calls smoothScrollToBottom to do it.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * Enables or disables change animations in RecyclerView
 */
fun RecyclerView.animateListChanges(animate: Boolean) {
    (itemAnimator as? SimpleItemAnimator)?.apply {
        // This only takes effect when the item animator is a SimpleItemAnimator; any other
        // animator, or none, is left unchanged.
        supportsChangeAnimations = animate
    }
}

fun RecyclerView.removeAllItemDecorations() {
    // This always removes index 0 because the remaining decorations shift down after each removal.
    while (itemDecorationCount > 0) {
        removeItemDecorationAt(0)
    }
}

/**
 * The result is the value of post, that is, whether the first check could be queued.
 */
fun RecyclerView.runAfterAllAnimations(callback: () -> Unit): Boolean {
    return post(object : Runnable {
        override fun run() {
            if (isAnimating || (itemAnimator?.isRunning == true)) {
                // While anything is still animating, the same runnable is queued again and checked
                // on a later pass.
                post(this)
                return
            }

            // Once idle, the callback runs on the next animation frame rather than straight away.
            postOnAnimation { callback() }
        }
    })
}

fun RecyclerView.addStatusBarOffset(topPadding: Int, bottomPadding: Int, swipeLayout: SwipeRefreshLayout?) {
    setOnApplyWindowInsetsListener { view, windowInsets ->
        WindowInsetsCompat.toWindowInsetsCompat(windowInsets).getInsets(WindowInsetsCompat.Type.statusBars()).apply {
            // Left and right padding are set to zero, and the top adds the status bar height; for
            // example, topPadding 8 and inset 24 give a top padding of 32.
            view.setPadding(0, topPadding + top, 0, bottomPadding)

            // The refresh spinner starts at the status bar edge and ends 16dp below it.
            swipeLayout?.setProgressViewOffset(false, top, top + 16.dpToPx().toInt())
        }

        // The insets are returned unchanged, so they are passed on without being consumed.
        windowInsets
    }
}

fun RecyclerView.fixRefreshScrolling(refreshLayout: SwipeRefreshLayout) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            layoutManager?.let {
                // Refresh is allowed only while position 0 is the first visible item; with any
                // other layout manager, the enabled state is left as it is.
                refreshLayout.isEnabled = when (it) {
                    is FlexboxLayoutManager -> {
                        it.findFirstVisibleItemPosition() == 0
                    }
                    is LinearLayoutManager -> {
                        it.findFirstVisibleItemPosition() == 0
                    }
                    else -> return
                }
            }
        }
    })
}

fun RecyclerView.smoothScrollToBottom(){
    val contentHeight = computeVerticalScrollRange()
    val bottomItemPosition = adapter!!.itemCount - 1
    layoutManager?.findViewByPosition(bottomItemPosition)?.let {
        // This is how far the last item's bottom sits below the visible bottom edge; for example,
        // a bottom of 900 in an 800-high view gives 100.
        val lastItemHeight = it.bottom - height
        val bottomY = contentHeight - lastItemHeight
        // This runs only when the last item's view is laid out. With a content range of 2000 and
        // an overshoot of 100, it asks to scroll by 1900.
        smoothScrollBy(0, bottomY)
    }
}

fun RecyclerView.smoothScrollToBottomIfNearEnd(distanceFromTheBottom: Int = 3) {
    val itemCount = (adapter?.itemCount ?: 0)
    if (itemCount > 0) {
        val lastItem = itemCount - 1

        layoutManager?.let {
            when (it) {
                is FlexboxLayoutManager -> {
                    // If the last item is already fully visible, there is nothing to scroll.
                    if (it.findLastCompletelyVisibleItemPosition() == lastItem) return
                }
                is LinearLayoutManager -> {
                    if (it.findLastCompletelyVisibleItemPosition() == lastItem) return
                }
                else -> return
            }

            val lastVisiblePosition = when (it) {
                is FlexboxLayoutManager -> {
                    it.findLastVisibleItemPosition()
                }
                is LinearLayoutManager -> {
                    it.findLastVisibleItemPosition()
                }
                else -> return
            }

            if (lastVisiblePosition == RecyclerView.NO_POSITION) return
            // The threshold is lastItem minus the distance, kept at zero or more. With 10 items
            // and a distance of 3, the threshold is 6, so a last visible position of 5 returns and
            // 6 scrolls. With 2 items, the distance is capped to 1 and the threshold is 0.
            if (lastVisiblePosition < lastItem - distanceFromTheBottom.coerceAtMost(lastItem)) return

            smoothScrollToBottom()
        }
    }
}
