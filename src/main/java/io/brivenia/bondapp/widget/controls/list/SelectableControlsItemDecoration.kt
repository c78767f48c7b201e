/*
 * Works with the adapter's cell types to lay out button tiles in rows under section headers.
 * getItemOffsets reserves a right gap after a tile that is neither last in its row nor last in its
 * section, and a bottom gap equal to the divider height under each tile in the last row before a
 * new header. onDraw then paints the divider into that bottom gap, under the item that directly
 * precedes a header. The column count comes from the parent width divided by the child's measured
 * width, so an unmeasured child gets no extra spacing.
 */
package io.brivenia.bondapp.widget.controls.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.widget.controls.list.enum_.SelectableCellType

import kotlin.math.roundToInt

/**
 * Draws a divider below the last row of each section and spreads the leftover
 * horizontal pixels between the tiles of a row.
 */
class SelectableControlsItemDecoration(context: Context) :
    DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {

    /**
     * When null, onDraw draws nothing and getItemOffsets reserves no vertical space.
     */
    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.remote_actions_divider)
    /**
     * Reused for every child in onDraw to avoid per-frame allocation.
     */
    private val bounds: Rect = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) {
            return
        }
        canvas.save()
        val left = 0
        val right = parent.measuredWidth

        val viewCount = parent.childCount
        for (i in 0 until viewCount) {
            val child = parent.getChildAt(i)
            if (shouldDrawDivider(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY makes the divider follow a child that is being animated.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                // Drawn inside the bottom of the decorated bounds, over the space that
                // getItemOffsets reserved.
                divider.setBounds(left, bottom - divider.intrinsicHeight, right, bottom)
                divider.draw(canvas)
            }
        }
        canvas.restore()
    }

    private fun shouldDrawDivider(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter ?: return false
        val indexOfChild = parent.getChildAdapterPosition(child)
        // The last adapter item is excluded because no following section exists.
        if (indexOfChild < adapter.itemCount - 1) {
            val viewType = adapter.getItemViewType(indexOfChild)
            val nextViewType = adapter.getItemViewType(indexOfChild + 1)
            // draw below the last item before a new section
            if (viewType != nextViewType && nextViewType == SelectableCellType.SECTION.value) {
                return true
            }
        }
        return false
    }

    private fun viewTypeIsTile(viewTypeValue: Int): Boolean = (viewTypeValue == SelectableCellType.BUTTON.value)

    private fun shouldAddHorizontalSpace(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter ?: return false
        val indexOfChild = parent.getChildAdapterPosition(child)
        if (child.measuredWidth == 0) {
            return false
        }
        val numberOfColumns = parent.measuredWidth / child.measuredWidth
        // Walks back to the first index whose predecessor is not a tile, which is the section's
        // first tile, or 0 if the walk finds none.
        val lastIndexOfSection = (indexOfChild downTo 1).find {
            !viewTypeIsTile(adapter.getItemViewType(it - 1))
        } ?: 0
        // Walks forward to the first index whose successor is not a tile. With
        // SelectableControlsAdapter, the position past the end returns -1, which also ends the
        // walk.
        val indexOfNextSection = (indexOfChild until adapter.itemCount).find {
            !viewTypeIsTile(adapter.getItemViewType(it + 1))
        } ?: (adapter.itemCount - 1)
        val isLastTileInSection = (indexOfChild == indexOfNextSection)
        // Example with 3 columns and the section's first tile at 5: index 7 gives (7 - 5) % 3 = 2,
        // so it is last in its row.
        val isLastTileInRow = ((indexOfChild - lastIndexOfSection) % numberOfColumns == (numberOfColumns - 1))
        return (
            !isLastTileInSection &&
                !isLastTileInRow &&
                viewTypeIsTile(adapter.getItemViewType(indexOfChild)) &&
                viewTypeIsTile(adapter.getItemViewType(indexOfChild + 1))
            )
    }

    private fun isRowBeforeDivider(child: View, parent: RecyclerView): Boolean {
        if (shouldDrawDivider(child, parent)) {
            return true
        }
        if (child.measuredWidth == 0) {
            // not measured yet
            return false
        }
        val adapter = parent.adapter ?: return false
        val indexOfChild = parent.getChildAdapterPosition(child)
        val itemViewType = adapter.getItemViewType(indexOfChild)
        // Header cells never get a bottom gap of their own.
        if (itemViewType == SelectableCellType.SECTION.value) {
            return false
        }
        // Falls back to the child's own index when no section header precedes the child.
        val firstIndexOfSection = (indexOfChild downTo 1).firstOrNull {
            adapter.getItemViewType(it - 1) == SelectableCellType.SECTION.value
        } ?: indexOfChild
        // The final section has no following header, so it returns false and gets no divider gap.
        val indexOfNextSection = (indexOfChild until adapter.itemCount - 1).firstOrNull {
            adapter.getItemViewType(it + 1) == SelectableCellType.SECTION.value
        } ?: return false
        val numberOfColumns = parent.measuredWidth / child.measuredWidth
        // Example with 3 columns, first tile 1 and last tile 7: 1 + 3 * (6 / 3) = 7, so only tile
        // 7 is in the last row. With last tile 6, the result is 4, so tiles 4 to 6 are.
        val indexOfLastRowBeforeDivider = firstIndexOfSection +
            numberOfColumns * ((indexOfNextSection - firstIndexOfSection) / numberOfColumns)

        return indexOfLastRowBeforeDivider <= indexOfChild && indexOfChild <= indexOfNextSection
    }

    private fun horizontalSpace(view: View, parent: RecyclerView) =
        if (view.measuredWidth == 0) {
            0
        } else {
            val numberOfColumns = parent.measuredWidth / view.measuredWidth
            // Example: a parent of 1000 px with 320 px tiles gives 3 columns and 40 free pixels,
            // which are split as 20 px across each of the 2 gaps.
            val freePixels = parent.measuredWidth % view.measuredWidth
            if (numberOfColumns > 1) {
                freePixels / (numberOfColumns - 1)
            } else {
                0
            }
        }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val horizontalSpace = if (shouldAddHorizontalSpace(view, parent)) {
            horizontalSpace(view, parent)
        } else {
            0
        }
        val divider = divider
        val verticalSpace = if (isRowBeforeDivider(view, parent) && divider != null) {
            divider.intrinsicHeight
        } else {
            0
        }
        // Sets the rect to (0, 0, horizontalSpace, verticalSpace), replacing whatever super set.
        outRect[0, 0, horizontalSpace] = verticalSpace
    }
}
