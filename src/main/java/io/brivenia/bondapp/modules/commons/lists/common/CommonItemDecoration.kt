/*
 * Draws full-bleed dividers under the last row of each list section and reserves space below the
 * final row for an optional bottom button. During layout, getItemOffsets asks the adapter, through
 * CommonList, whether a row ends a section. It also measures the button and records that space and
 * whether it changed. onDraw then paints the divider in the reserved area, stretched on the final
 * row, and after a change triggers one scroll toward the bottom. The two methods share
 * extraBottomSpace and its change flag, so offsets must be computed before drawing reads them.
 */
package io.brivenia.bondapp.modules.commons.lists.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.smoothScrollToBottomIfNearEnd

import kotlin.math.roundToInt

class CommonItemDecoration(
    context: Context,
    val bottomButton: View? = null
) : DividerItemDecoration(context, VERTICAL) {

    /**
     * This rectangle is reused for every child in onDraw to hold its decorated bounds.
     */
    private val mBounds = Rect()
    private val headerDivider = ContextCompat.getDrawable(
        context,
        R.drawable.divider_full_bleed
    )

    private var extraBottomSpace = 0
    private var hasExtraBottomSpaceChanged = false

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        canvas.save()

        val left: Int
        val right: Int

        // With clipToPadding on, dividers are limited to the padded area so they do not draw under
        // the padding.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                left,
                parent.paddingTop,
                right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        for (i in 0 until parent.childCount) {
            val child: View = parent.getChildAt(i)
            parent.getDecoratedBoundsWithMargins(child, mBounds)
            // Adding translationY keeps the divider with its row while the row is animating.
            val bottom: Int = mBounds.bottom + child.translationY.roundToInt()
            val divider = dividerForPosition(child, parent)
            divider?.run {
                // Only the last adapter item grows upward by extraBottomSpace, filling the space
                // reserved behind the bottom button.
                val extra = if (parent.getChildAdapterPosition(child) == (parent.adapter?.itemCount ?: 0) - 1) extraBottomSpace else 0
                setBounds(
                    left,
                    bottom - this.intrinsicHeight - extra,
                    right,
                    bottom
                )
                draw(canvas)
            }
        }
        canvas.restore()

        // The flag is set in additionalBottomSpace during layout and cleared here, so the scroll
        // runs once for each new button space.
        if (hasExtraBottomSpaceChanged && extraBottomSpace > 0) {
            hasExtraBottomSpaceChanged = false
            parent.smoothScrollToBottomIfNearEnd()
        }
    }

    private fun dividerForPosition(child: View, parent: RecyclerView): Drawable? {
        return when {
            shouldDrawBottomDivider(child, parent) -> headerDivider
            else -> null
        }
    }

    // Only the last item of a section that is not made up solely of Beta items gets a divider
    private fun shouldDrawBottomDivider(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter as? CommonList ?: return false
        val position = parent.getChildAdapterPosition(child)
        val section = adapter.sectionFromItemInPosition(position)
        return when {
            // A section made up only of Beta items, or an empty section, never gets a divider.
            // Otherwise a row qualifies when its item equals the section's last element.
            section.all { it is CommonListItem.Beta } -> false
            else -> adapter.itemInPosition(position) ?: return false
        } == section.lastOrNull()
    }

    private fun additionalBottomSpace(child: View, parent: RecyclerView):  Int {
        if (bottomButton == null || bottomButton.visibility != View.VISIBLE) {
            extraBottomSpace = 0
            return 0
        }
        val count = parent.adapter?.itemCount ?: return 0
        val adapterPosition = parent.getChildAdapterPosition(child)
        // Example: a 48 px button with 8 px top and bottom margins gives 64 px below the last row,
        // while every other row gets 0.
        return if (adapterPosition == count - 1) {
            val layoutParams = bottomButton.layoutParams as ViewGroup.MarginLayoutParams
            val currentSpace =  bottomButton.height + layoutParams.topMargin + layoutParams.bottomMargin
            hasExtraBottomSpaceChanged = currentSpace != extraBottomSpace
            extraBottomSpace = currentSpace
            currentSpace
        } else {
            0
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The base offset is replaced by outRect.set, so only the bottom inset computed here
        // applies.
        super.getItemOffsets(outRect, view, parent, state)
        val dividerHeight = dividerForPosition(view, parent)?.intrinsicHeight ?: 0
        val additionalSpace = additionalBottomSpace(view, parent)
        val bottom = dividerHeight + additionalSpace
        outRect.set(0, 0, 0, bottom)
    }
}
