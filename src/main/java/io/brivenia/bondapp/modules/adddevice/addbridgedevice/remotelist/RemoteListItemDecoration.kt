/*
 * Draws a divider drawable below each visible RecyclerView row except the adapter's last item,
 * inset 16dp from the left. getItemOffsets reserves room at the bottom of each such row equal to
 * the drawable's intrinsic height, and onDraw paints the drawable into that room. Both use
 * shouldDrawBottomDivider, so the reserved space and the drawn dividers always match. If the
 * drawable fails to load, nothing is drawn and offsets stay as the superclass set them.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.dpToPx
import kotlin.math.roundToInt

class RemoteListItemDecoration(
    context: Context
) : DividerItemDecoration(
    context,
    VERTICAL
) {

    /**
     * Loaded once at construction and may be null, in which case both overrides return early.
     */
    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.remotes_divider)
    /**
     * Reused scratch rect that getDecoratedBoundsWithMargins fills for each child, so drawing
     * allocates nothing per row per frame.
     */
    private val bounds = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        // The save/restore pair keeps the clip below from affecting later drawing on the same
        // canvas.
        canvas.save()

        val left: Int
        val right: Int
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(left, parent.paddingTop, right, parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }
        // Only the left edge is inset. For example, with width 1080, no padding and density 3, the
        // divider runs from x=48 to 1080.
        val leftWithPadding = left + 16.dpToPx().toInt()

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)!!
            if (shouldDrawBottomDivider(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY keeps the divider attached to its row while the row
                // animates.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                // The divider fills the bottom intrinsicHeight pixels of the decorated bounds,
                // which is exactly the space getItemOffsets reserved.
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(leftWithPadding, top, right, bottom)
                divider.draw(canvas)
            }
        }
        canvas.restore()
    }

    private fun shouldDrawBottomDivider(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter ?: return false
        val position: Int = parent.getChildAdapterPosition(child)
        // With itemCount 5, positions 0 to 3 get a divider and position 4 does not.
        return position < adapter.itemCount - 1
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val divider = divider ?: return
        if (shouldDrawBottomDivider(view, parent)) {
            outRect.set(0, 0, 0, divider.intrinsicHeight) // adjust height in xml
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }
}
