/*
 * Sets only the left and right offsets of each item, from its column, the span count and the gap;
 * top and bottom stay untouched. Subclasses supply the gap, because this class returns 0.
 */
package io.brivenia.bondapp.shared.decorators

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the columns of a grid evenly. The gap between two columns is [horizontalSpace]; with
 * includeEdge the same gap is also kept before the first and after the last column.
 */
open class SpaceItemDecoration(private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    /**
     * The gap between two neighbouring columns, in pixels.
     */
    open fun horizontalSpace(view: View, parent: RecyclerView): Int = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // An item with no adapter position, such as one being removed, gets no offset from this
        // decoration.
        if (position == RecyclerView.NO_POSITION) return

        val space = horizontalSpace(view, parent)
        // Without a GridLayoutManager every item is column 0 of 1, so it gets the gap on both
        // sides with edges and nothing without.
        val layoutManager = parent.layoutManager as? GridLayoutManager
        val spanCount = layoutManager?.spanCount ?: 1
        val column = layoutManager?.spanSizeLookup?.getSpanIndex(position, spanCount) ?: 0

        // Each column's two offsets add up to the same total, which keeps the columns equal in
        // width. Example with 3 columns and space 30, with edges: left/right are 30/10, 20/20 and
        // 10/30; without edges: 0/20, 10/10 and 20/0. Every inner gap is 30.
        if (includeEdge) {
            outRect.left = space - column * space / spanCount
            outRect.right = (column + 1) * space / spanCount
        } else {
            outRect.left = column * space / spanCount
            outRect.right = space - (column + 1) * space / spanCount
        }
    }
}
