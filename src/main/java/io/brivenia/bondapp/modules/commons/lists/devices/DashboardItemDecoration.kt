/*
 * Gives dashboard grid cells a right-hand gap and draws no dividers. getItemOffsets asks
 * shouldAddHorizontalSpace whether a cell has a neighbour later in its row, then takes the gap
 * width from horizontalSpace; all other offsets are zero. Runs of device or bond cards share out
 * the leftover row width, while location sections use a fixed spacing. Column counts come from the
 * parent's measured width divided by the cell width.
 */
package io.brivenia.bondapp.modules.commons.lists.devices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.devices.enums.DashboardListCellType
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.LocationSectionViewHolder

class DashboardItemDecoration(context: Context) :
    DividerItemDecoration(context, RecyclerView.VERTICAL) {

    /**
     * Left empty so no divider lines are drawn; only the spacing from getItemOffsets takes effect.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Whatever offsets the superclass writes are replaced by one of the set calls below.
        super.getItemOffsets(outRect, view, parent, state)
        if (shouldAddHorizontalSpace(view = view, parent = parent)) {
            outRect.set(0, 0, horizontalSpace(view = view, parent = parent), 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    private fun horizontalSpace(view: View, parent: RecyclerView): Int {
        if (view.width == 0) return 0
        val adapter = parent.adapter ?: return 0
        val itemViewType = adapter.getItemViewType(parent.getChildAdapterPosition(view))
        val numberOfColumns = (parent.measuredWidth) / view.width
        return when {
            isCard(itemViewType) -> {
                val extraPadding = parent.measuredWidth % view.width
                // Columns come from integer division, and the leftover width is split across the
                // gaps between them: width 1000 and cell 300 give 3 columns and 1000 % 300 = 100,
                // so 50 pixels per gap.
                if (numberOfColumns < 2) 0 else extraPadding / (numberOfColumns - 1)
            }
            itemViewType == DashboardListCellType.LOCATION_SECTION.value -> {
                LocationSectionViewHolder.BETWEEN_ITEM_SPACING
            }
            else -> 0
        }
    }

    private fun shouldAddHorizontalSpace(view: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter ?: return false
        val position = parent.getChildAdapterPosition(view)
        if (view.width == 0) return false
        val itemViewType = adapter.getItemViewType(position)
        val isCard = isCard(itemViewType)
        return when {
            isCard -> {
                val numberOfColumns = (parent.measuredWidth) / view.width
                // A child wider than the parent gives zero columns, which would make the modulo
                // below divide by zero.
                if (numberOfColumns == 0) return false

                // Start of the run of consecutive cards containing this position
                val firstIndex = ((1..position).reversed()).firstOrNull {
                    // The range stops at 1 so it - 1 stays at index 0 or above.
                    isCard(adapter.getItemViewType(it)) && !isCard(adapter.getItemViewType(it - 1))
                } ?: 0

                // End of the run of consecutive cards containing this position
                val lastIndex = (position until adapter.itemCount - 1).firstOrNull {
                    isCard(adapter.getItemViewType(it)) && !isCard(adapter.getItemViewType(it + 1))
                } ?: (adapter.itemCount - 1)
                val isLastInLine = position == lastIndex
                // Counting from the run's start: with firstIndex 2 and three columns, position 4
                // gives 2 % 3 == 2, so it ends a row and gets no gap.
                val isLastInPage = (position - firstIndex) % numberOfColumns == (numberOfColumns - 1)

                !isLastInLine && !isLastInPage
            }
            itemViewType == DashboardListCellType.LOCATION_SECTION.value -> {
                val numberOfColumns = (parent.measuredWidth) / view.width

                // Location sections need at least two side by side before any gap is added.
                if (numberOfColumns < 2) return false

                val firstIndex = ((1..position).reversed()).firstOrNull {
                    adapter.getItemViewType(it) == itemViewType && adapter.getItemViewType(it - 1) != itemViewType
                } ?: 0

                val lastIndex = (position until adapter.itemCount - 1).firstOrNull {
                    adapter.getItemViewType(it) == itemViewType && adapter.getItemViewType(it + 1) != itemViewType
                } ?: (adapter.itemCount - 1)

                val isLastInLine = position == lastIndex
                val isLastInPage = (position - firstIndex) % numberOfColumns == numberOfColumns - 1

                return !isLastInLine && !isLastInPage
            }
            else -> false
        }
    }

    /**
     * Device and bond cells form one mixed run of cards.
     */
    private fun isCard(itemViewType: Int): Boolean {
        return itemViewType == DashboardListCellType.DEVICE.value ||
                itemViewType == DashboardListCellType.BOND.value
    }
}
