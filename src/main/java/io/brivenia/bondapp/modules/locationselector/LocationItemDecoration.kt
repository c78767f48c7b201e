/*
 * Draws a full-width divider only below a location row that is directly followed by a section
 * header. getItemOffsets reserves the divider's height under such a row, and onDraw paints the
 * divider into that strip. Both decide through dividerForPosition, so the reserved space and the
 * drawing match.
 */
package io.brivenia.bondapp.modules.locationselector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import kotlin.math.roundToInt

class LocationItemDecoration(context: Context) : DividerItemDecoration(context, LinearLayout.VERTICAL) {

    /**
     * If this loads as null, nothing is reserved or drawn.
     */
    private val headerDivider = ContextCompat.getDrawable(context, R.drawable.divider_full_bleed)
    /**
     * A scratch rect refilled for each child, which avoids an allocation per row.
     */
    private val mBounds = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        canvas.save()
        val left: Int
        val right: Int

        // With clipToPadding the divider is inset and clipped to the padding. Otherwise it spans
        // the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                left,
                parent.paddingTop, right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildAdapterPosition(child)
            parent.getDecoratedBoundsWithMargins(child, mBounds)
            // Adding translationY keeps the divider with its row while the row is animated.
            val bottom = mBounds.bottom + child.translationY.roundToInt()
            dividerForPosition(adapterPosition, parent)?.let { divider ->
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }
        canvas.restore()
    }

    private fun dividerForPosition(position: Int, recyclerView: RecyclerView): Drawable? {
        val adapter = recyclerView.adapter ?: return null
        val adapterType = LocationViewType.from(adapter.getItemViewType(position))
        // The last row has no successor, so it never gets a divider. For example, with itemCount
        // 8, position 7 yields null.
        val nextAdapterType = if (adapter.itemCount > position + 1) LocationViewType.from(
            adapter.getItemViewType(position + 1)
        ) else null
        return when {
            adapterType == LocationViewType.ITEM && nextAdapterType == LocationViewType.HEADER ->
                headerDivider
            else -> null
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        val divider = dividerForPosition(position, parent)
        // Uses set rather than add, so the result is only a bottom inset of the divider height, or
        // zero for every other row.
        outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
    }
}
