/*
 * Adds spacing and section dividers to a vertical remote-control list in which tile buttons wrap
 * into rows. getItemOffsets gives each item a right gap, which spreads leftover width between the
 * tiles of a row. It also gives a bottom gap: a fixed gap after sliders, or room for a divider.
 * onDraw paints the divider into that bottom gap wherever a section ends. Both passes recompute
 * row and section bounds from adapter positions and view types on every call, without stored
 * state.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.safeGetViewType
import kotlin.math.roundToInt

class RemoteControlsItemDecoration(context: Context) :
    DividerItemDecoration(context, RecyclerView.VERTICAL) {

    /**
     * Loaded once; if the resource gives null, onDraw draws nothing and divider rows get no bottom
     * gap.
     */
    private val divider = ContextCompat.getDrawable(context, R.drawable.remote_actions_divider)
    /**
     * Reused for every child in onDraw so no Rect is allocated per frame.
     */
    private val bounds = Rect()

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = this.divider ?: return

        canvas.save()

        val right = parent.measuredWidth

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            if (shouldDrawDivider(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY keeps the divider attached to its item while the item is
                // animated; the divider fills the bottom gap that getItemOffsets reserved.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                val top = bottom - divider.intrinsicHeight

                divider.setBounds(0, top, right, bottom)
                divider.draw(canvas)
            }
        }

        canvas.restore()
    }

    private fun shouldAddHorizontalSpace(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter ?: return false
        val childPos = parent.getChildAdapterPosition(child)
        if (child.width == 0) {
            return false
        }
        val horizontalItems = parent.measuredWidth / child.width
        if (horizontalItems == 0) {
            return false
        }

        // Walks back to the first tile of the current run of tiles, falling back to 0 when every
        // earlier item is a tile.
        val sectionStartPosition = (childPos downTo 1).firstOrNull { position ->
            !viewTypeIsTile(adapter.safeGetViewType(position - 1))
        } ?: 0
        val sectionEndPosition = (childPos until adapter.itemCount).firstOrNull { position ->
            !viewTypeIsTile(adapter.safeGetViewType(position + 1))
        } ?: adapter.itemCount - 1

        val isLastItem = childPos == sectionEndPosition
        // The column is counted from the run start: with 3 per row and a start of 4, position 6
        // gives (6-4)%3 = 2, the last column, so it gets no gap.
        val isLastItemInRow = (childPos - sectionStartPosition) % horizontalItems == horizontalItems - 1

        return !isLastItem && !isLastItemInRow &&
                viewTypeIsTile(adapter.safeGetViewType(childPos)) &&
                viewTypeIsTile(adapter.safeGetViewType(childPos + 1))
    }

    private fun shouldDrawDivider(child: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(child)
        return shouldDrawDivider(position, parent)
    }

    private fun shouldDrawDivider(position: Int, parent: RecyclerView): Boolean {
        val adapter = parent.adapter as? RemoteControlsAdapter ?: return false
        // The last item never gets a divider, and this check also keeps the position + 1 lookups
        // in range.
        if (position >= adapter.itemCount - 1) {
            return false
        }
        val viewType = adapter.safeGetViewType(position)
        val nextViewType = adapter.safeGetViewType(position + 1)
        // Null names compare as empty, so two unnamed neighbours count as one section.
        val sectionName = adapter.getSectionName(position) ?: ""
        val nextSectionName = adapter.getSectionName(position + 1) ?: ""

        return viewType != RemoteControlCellType.SECTION.value &&
                (nextViewType == RemoteControlCellType.SECTION.value ||
                sectionName != nextSectionName)
    }

    private fun horizontalSpace(view: View, parent: RecyclerView): Int {
        if (view.width == 0) {
            return 0
        }

        // Example: a 1000 px parent with 300 px tiles gives 3 per row and 100 px left over. That
        // is split into 50 px after each of the first two tiles, so the row fills exactly 1000 px.
        val horizontalItems = parent.measuredWidth / view.width
        val remainingSpace = parent.measuredWidth % view.width
        return if (horizontalItems > 1) {
            remainingSpace / (horizontalItems - 1)
        } else 0
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The set below overwrites all four sides, so only this class's offsets take effect.
        super.getItemOffsets(outRect, view, parent, state)

        val verticalOffset = getBottomOffset(view, parent)
        val horizontalOffset = if (shouldAddHorizontalSpace(view, parent)) horizontalSpace(
            view,
            parent
        ) else 0
        outRect.set(0, 0, horizontalOffset, verticalOffset)
    }

    private fun getBottomOffset(child: View, parent: RecyclerView): Int {
        // needsSliderBottomOffset is false under a divider, so a divider row always reaches the
        // divider-height branch.
        return if (needsSliderBottomOffset(child, parent)) {
            8.dpToPx().toInt()
        } else if (isRowBeforeDivider(child, parent)) {
            divider?.intrinsicHeight ?: 0
        } else {
            0
        }
    }

    private fun needsSliderBottomOffset(child: View, parent: RecyclerView): Boolean {
        if (shouldDrawDivider(child, parent)) {
            return false
        }

        val adapter = parent.adapter ?: return false
        val position = parent.getChildAdapterPosition(child)
        val viewType = adapter.safeGetViewType(position)

        if (!isSlider(viewType)) {
            return false
        }

        // A view type of 0 for the next item is treated as the same type as the current one
        val nextItemViewType = adapter.safeGetViewType(position + 1).let { if (it == 0) viewType else it }
        // A slider gets the 8 dp gap only at the end of a run of the same slider type.
        return viewType != RemoteControlCellType.SECTION.value && nextItemViewType != viewType
    }

    private fun isSlider(viewTypeValue: Int?): Boolean {
        return viewTypeValue in listOf(RemoteControlCellType.BUTTON_SLIDER.value,
            RemoteControlCellType.BUTTON_ARC_SLIDER.value,
            RemoteControlCellType.SHADE_SLIDER.value,
            RemoteControlCellType.COLOR_TEMPERATURE_SLIDER.value,
            RemoteControlCellType.MIN_SHADE_SLIDER.value,
            RemoteControlCellType.RANGE_SLIDER.value,
            RemoteControlCellType.TILT_ARC_SLIDER.value)
    }

    private fun isRowBeforeDivider(child: View, parent: RecyclerView): Boolean {
        if (shouldDrawDivider(child, parent)) {
            return true
        }
        if (child.width == 0) {
            return false
        }
        val adapter = parent.adapter ?: return false
        val position = parent.getChildAdapterPosition(child)
        val viewType = adapter.safeGetViewType(position)
        if (viewType != RemoteControlCellType.SECTION.value) {
            // The block starts just after a section header or after an item with a divider; if
            // none is found, the item itself is the start.
            val startPosition = (position downTo 0).firstOrNull { i ->
                adapter.safeGetViewType(i - 1) == RemoteControlCellType.SECTION.value || shouldDrawDivider(
                    i - 1,
                    parent
                )
            } ?: position
            val endPosition =
                (position until adapter.itemCount).firstOrNull { i -> shouldDrawDivider(i, parent) }
            if (endPosition != null) {
                val horizontalItemCount = parent.measuredWidth / child.measuredWidth
                // Splits the block into rows and reports whether this item is in the final row, so
                // every tile in that row gets the same gap. Example: block 4..8 with 3 per row
                // gives [4,5,6],[7,8], so only 7 and 8 return true.
                return (startPosition..endPosition).chunked(horizontalItemCount).last()
                    .contains(position)
            } else {
                // With no later divider the block has no end, so the item gets no gap.
                return false
            }
        } else {
            return false
        }
    }

    private fun viewTypeIsTile(viewTypeValue: Int?): Boolean {
        return viewTypeValue == RemoteControlCellType.BUTTON.value ||
                viewTypeValue == RemoteControlCellType.MOMENTARY_BUTTON.value
    }
}
