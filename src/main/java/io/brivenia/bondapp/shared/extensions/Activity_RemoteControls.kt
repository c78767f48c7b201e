package io.brivenia.bondapp.shared.extensions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.AlignContent
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.appbar.AppBarLayout

import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

/**
 * Apply remote controls layout rules based on current content.
 *
 * - When the content should be centered, the cells are spread evenly and centered as a
 *   block vertically.
 * - Otherwise the cells start at the top and the containers wrap their content.
 * - Optionally toggles empty state visibility when an empty view is provided.
 *
 * @param recyclerView The RecyclerView rendering the remote controls.
 * @param scrollView The NestedScrollView containing the recyclerView.
 * @param appBarLayout The AppBarLayout used to compute viewport height.
 * @param layoutManager The FlexboxLayoutManager instance (if available).
 * @param adapter The RemoteControlsAdapter used to submit items.
 * @param remoteControls The list of remote controls to render.
 * @param emptyStateView Optional view to show when there are no remote controls.
 */
fun Activity.applyRemoteControlsLayout(
    recyclerView: RecyclerView,
    scrollView: NestedScrollView,
    appBarLayout: AppBarLayout,
    layoutManager: FlexboxLayoutManager?,
    adapter: RemoteControlsAdapter,
    remoteControls: List<RemoteControlCell>,
    emptyStateView: View? = null
) {
    // Computed once; the same flag drives both the flex alignment and the container heights below,
    // so the two always agree.
    val center = RemoteHelper.shouldCenterContent(remoteControls)

    if (center) {
        // With a null layoutManager the alignment is left as is; items and heights are still
        // updated.
        layoutManager?.justifyContent = JustifyContent.SPACE_EVENLY
        // FlexboxLayoutManager may not support alignContent.
        try {
            layoutManager?.alignContent = AlignContent.CENTER
        } catch (ignored: UnsupportedOperationException) {
        }
    } else {
        layoutManager?.justifyContent = JustifyContent.FLEX_START
        try {
            layoutManager?.alignContent = AlignContent.FLEX_START
        } catch (ignored: UnsupportedOperationException) {
        }
    }

    val hasAnySlider = RemoteHelper.hasAnySlider(remoteControls)
    // Throws if the scroll view's first child is missing or is not a ViewGroup.
    val container = scrollView.getChildAt(0) as ViewGroup
    // Sections are only used when there are no sliders.
    adapter.withSections = !hasAnySlider
    adapter.items = remoteControls
    // The outer NestedScrollView does all scrolling; the RecyclerView does not take part in nested
    // scrolling.
    recyclerView.isNestedScrollingEnabled = false

    val expectedParentIsConstraint = recyclerView.parent is ConstraintLayout
    // Inside a ConstraintLayout, 0 means match constraints; other parents need MATCH_PARENT to
    // fill.
    val desiredHeight = if (expectedParentIsConstraint) 0 else ViewGroup.LayoutParams.MATCH_PARENT

    if (center) {
        container.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        setIntermediateContainerHeights(recyclerView, container, matchParent = true)
        recyclerView.updateLayoutParams { height = desiredHeight }
        adjustScrollableViewHeight(appBarLayout, scrollView)
    } else {
        container.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        setIntermediateContainerHeights(recyclerView, container, matchParent = false)
        recyclerView.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        // Wrapping heights are set first; the lambda switches back to filling heights, and
        // adjustScrollableViewHeight decides whether and when it runs.
        adjustScrollableViewHeight(appBarLayout, scrollView) {
            container.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            setIntermediateContainerHeights(recyclerView, container, matchParent = true)
            recyclerView.updateLayoutParams { height = desiredHeight }
        }
    }

    // Toggle empty state visibility when an empty view is provided.
    if (emptyStateView != null) {
        // Visibility is only changed when an emptyStateView is passed; otherwise it stays as the
        // caller left it.
        if (remoteControls.isEmpty()) {
            recyclerView.gone()
            emptyStateView.visible()
        } else {
            emptyStateView.gone()
            recyclerView.visible()
        }
    }
}

/**
 * Apply weight/height rules on intermediate containers when toggling center mode to ensure
 * the vertical stack within the page scrolls and positions correctly.
 */
private fun setIntermediateContainerHeights(
    recyclerView: RecyclerView,
    contentView: ViewGroup,
    matchParent: Boolean
) {
    // Walk up the parents until the scrollable content container.
    var current: ViewGroup? = recyclerView.parent as? ViewGroup
    // Stops before contentView, whose height the caller sets. If contentView is not an ancestor,
    // the walk goes on to the root.
    while (current != null && current != contentView) {
        val lp = current.layoutParams
        if (lp is LinearLayout.LayoutParams) {
            // For centering: fill remaining space; For non-centering: wrap content.
            lp.height = if (matchParent) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = if (matchParent) 1f else 0f
        } else {
            // Fallback for other layouts.
            lp.height = if (matchParent) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Reassigning the params requests a new layout; changing the fields alone does not.
        current.layoutParams = lp
        current = current.parent as? ViewGroup
    }
}
