/*
 * Adds spacing and full-width divider lines to a grid of recordable commands. getItemOffsets gives
 * COMMAND_BUTTON cells the base class offsets, which use horizontalSpace (overridden here and
 * derived from the grid's span count). It also reserves divider height below the cells that
 * isRowBeforeDivider places in the last row of a run of buttons. onDraw then draws the divider
 * under each visible non-header child whose next item is a SECTION. The single bounds Rect is
 * reused for every child.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.enums.RecordableCellType
import io.brivenia.bondapp.shared.decorators.SpaceItemDecoration
import kotlin.math.roundToInt

class RecordableCommandItemDecoration(context: Context) : SpaceItemDecoration(false) {

    /**
     * Loaded lazily; if it is null, getItemOffsets returns without setting offsets and onDraw
     * draws nothing.
     */
    private val divider: Drawable? by lazy { ContextCompat.getDrawable(context, R.drawable.divider_full_bleed) }
    private val bounds = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        canvas.save()
        val left: Int
        val right: Int

        // With clipToPadding, dividers span only the padded content area and are clipped to it.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(left, parent.paddingTop, right, parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }

        (0 until parent.childCount).forEach {
            val child = parent.getChildAt(it)
            if (shouldDrawDivider(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY keeps dividers attached to items while they animate.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                // The divider occupies the bottom of the decorated bounds, which is the space
                // reserved by outRect.bottom in getItemOffsets.
                val top = bottom - (divider?.intrinsicHeight ?: 0)
                divider?.setBounds(left, top, right, bottom)
                divider?.draw(canvas)
            }
        }

        canvas.restore()
    }

    private fun isRowBeforeDivider(child: View, parent: RecyclerView): Boolean {
        // A zero width would divide by zero when columns are computed below.
        if (child.width == 0) return false
        val adapter = parent.adapter ?: return false
        val indexOfChild = parent.getChildAdapterPosition(child)
        val viewType = adapter.getItemViewType(indexOfChild)

        if (viewType == RecordableCellType.SECTION.value || viewType == RecordableCellType.HEADER.value) {
            return false
        }

        // get divider row start index
        val dividerStart = (1 until indexOfChild).reversed().firstOrNull { index ->
            adapter.getItemViewType(index - 1) != RecordableCellType.COMMAND_BUTTON.value
        } ?: indexOfChild

        // get divider row end index
        val dividerEnd = (indexOfChild until adapter.itemCount - 1).firstOrNull { index ->
            adapter.getItemViewType(index + 1) != RecordableCellType.COMMAND_BUTTON.value
        } ?: return false

        // For example, 1000 / 300 gives 3 columns.
        val columns = parent.measuredWidth / child.width
        // Start 2, end 6 and 3 columns give (4 / 3) * 3 = 3, so lastRowIndex is 5; children 5 and
        // 6 get the divider space.
        val lastRowIndex = dividerStart + (columns * ((dividerEnd - dividerStart) / columns))

        return indexOfChild in lastRowIndex..dividerEnd
    }

    private fun shouldDrawDivider(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter ?: return false
        val indexOfChild = parent.getChildAdapterPosition(child)

        // The last adapter item never gets a divider because it has no next item.
        if (indexOfChild < adapter.itemCount - 1) {
            val viewType = adapter.getItemViewType(indexOfChild)
            val nextViewType = adapter.getItemViewType(indexOfChild + 1)
            if (viewType != nextViewType &&
                nextViewType == RecordableCellType.SECTION.value &&
                viewType != RecordableCellType.HEADER.value
            ) {
                return true
            }
        }

        return false
    }

    override fun horizontalSpace(view: View, parent: RecyclerView): Int {
        // Views not yet measured are measured here. If the width is still zero, no spacing is
        // added.
        if (view.measuredWidth == 0) {
            measureView(view, parent)

            if (view.measuredWidth == 0) {
                return 0
            }
        }

        val layoutManager = parent.layoutManager ?: return 0

        if (layoutManager !is GridLayoutManager) {
            return 0
        }

        val columnCount = layoutManager.spanCount
        // For example, a width of 1000, cells of 300 and 3 spans leave 100, which gives 50 between
        // each pair of columns. A single column gets 0.
        val totalColumnSpace = parent.width - (view.measuredWidth * columnCount)
        return if (columnCount > 1) totalColumnSpace / (columnCount - 1) else 0
    }

    private fun measureView(view: View, parent: ViewGroup) {
        // getChildMeasureSpec reads layoutParams.width and height, so they must not be null.
        if (view.layoutParams == null) {
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.EXACTLY)
        val childWidthMeasureSpec =
            ViewGroup.getChildMeasureSpec(widthMeasureSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeightMeasureSpec =
            ViewGroup.getChildMeasureSpec(heightMeasureSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)

        view.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        // Lays the view out at the origin so its measured size is available to horizontalSpace.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val divider = divider ?: return
        val adapter = parent.adapter ?: return
        val itemPosition = parent.getChildAdapterPosition(view)
        val viewType = adapter.getItemViewType(itemPosition)

        // Only command buttons get the base class spacing; sections and headers keep their
        // existing offsets.
        if (viewType == RecordableCellType.COMMAND_BUTTON.value) {
            super.getItemOffsets(outRect, view, parent, state)
        }

        // Assigned after super, so any bottom offset from the base class is replaced by the
        // divider height or 0.
        outRect.bottom = if (isRowBeforeDivider(view, parent)) divider.intrinsicHeight else 0
    }

}
