/*
 * Draws a full-width divider only under a row whose view type differs from the next row's view
 * type. With this adapter, that is where the integration rows meet the troubleshooting row, and
 * where the troubleshooting row meets the warning row. getItemOffsets reserves the divider's
 * height below those rows, and onDraw paints the divider into that reserved gap. Both methods use
 * dividerForPosition, so the space and the drawing always agree.
 */
package io.brivenia.bondapp.modules.integrations.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R

import kotlin.math.roundToInt

class ManageIntegrationsItemDecoration(context: Context) :
    DividerItemDecoration(context, RecyclerView.VERTICAL) {
    /**
     * If this drawable cannot be loaded, it stays null; then no divider is drawn and no space is
     * reserved.
     */
    private val headerDivider: Drawable? = ContextCompat.getDrawable(context, R.drawable.divider_full_bleed)

    /**
     * Reused bounds of the child being drawn, including decorations and margins.
     */
    private val mBounds: Rect = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        canvas.save()

        val left: Int
        val right: Int

        // With clipToPadding, the divider is kept inside the padding; otherwise it spans the full
        // width of the RecyclerView.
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

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            parent.getDecoratedBoundsWithMargins(child, mBounds)
            // Adding translationY makes the divider follow rows that are being moved or animated.
            val bottom = mBounds.bottom + child.translationY.roundToInt()

            val divider = dividerForPosition(child, parent)

            if (divider != null) {
                // The divider fills the bottom intrinsicHeight pixels of the decorated bounds,
                // which is exactly the gap getItemOffsets reserved.
                val dividerTop = bottom - divider.intrinsicHeight
                divider.setBounds(left, dividerTop, right, bottom)
                divider.draw(canvas)
            }
        }
        canvas.restore()
    }

    private fun dividerForPosition(child: View, parent: RecyclerView): Drawable? {
        return if (shouldDrawBottomDivider(child, parent)) {
            headerDivider
        } else {
            null
        }
    }

    private fun shouldDrawBottomDivider(child: View, parent: RecyclerView): Boolean {
        val childPosition = parent.getChildAdapterPosition(child)
        // The last row never gets a divider. Without an adapter, the check falls through and the
        // comparison below is null against null, which returns false.
        if (childPosition >= (parent.adapter?.itemCount?.minus(1) ?: Int.MAX_VALUE)) {
            return false
        }

        // With 2 integrations: positions 0 and 1 have the same type, so there is no divider.
        // Positions 1 and 2 differ (integration, then troubleshooting), and positions 2 and 3
        // differ (troubleshooting, then warning), so dividers go under rows 1 and 2.
        return parent.adapter?.getItemViewType(childPosition) != parent.adapter?.getItemViewType(
            childPosition + 1
        )
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Whatever the superclass sets is replaced by the set call below.
        super.getItemOffsets(outRect, view, parent, state)

        val divider = dividerForPosition(view, parent)
        outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
    }
}
