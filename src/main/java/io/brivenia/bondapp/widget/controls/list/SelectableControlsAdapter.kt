/*
 * Flattens a list of SelectableControl into section-header and button cells for a RecyclerView,
 * grouped by each control's category. Assigning selectableControls rebuilds cellsData and then
 * signals a full data change, so counts and types are read from the rebuilt list. getItemViewType
 * maps each cell to its type value, onCreateViewHolder picks a holder class by that value, and
 * onBindViewHolder fills it from the cell at the same position. The listener is handed to each
 * button holder the adapter creates.
 */
package io.brivenia.bondapp.widget.controls.list

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.widget.controls.list.enum_.SelectableCellType
import io.brivenia.bondapp.widget.controls.list.pokos.SelectableControl
import io.brivenia.bondapp.widget.controls.list.pokos.SelectableControlCell
import io.brivenia.bondapp.widget.controls.list.viewholder.SelectableControlButtonViewHolder
import io.brivenia.bondapp.widget.controls.list.viewholder.SelectableControlSectionViewHolder

class SelectableControlsAdapter(val listener: SelectableControlClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var selectableControls: List<SelectableControl> = listOf()
        set(value) {
            field = value
            // Must run before notifyDataSetChanged, or the RecyclerView would query the old cells.
            refreshCellsData()
            notifyDataSetChanged()
        }

    private var cellsData: List<SelectableControlCell> = listOf()

    private fun refreshCellsData() {
        val newData = mutableListOf<SelectableControlCell>()
        // groupBy keeps categories in first-appearance order and controls in list order within
        // each, and null categories share one key. For example, [A:x, B:y, A:z] yields SECTION A,
        // x, z, SECTION B, y.
        selectableControls.groupBy {
            it.control.category ?: ""
        }.forEach { (category, controls) ->
            newData.add(SelectableControlCell(SelectableCellType.SECTION, category))
            newData.addAll(controls.map { control ->
                SelectableControlCell(SelectableCellType.BUTTON, category, control)
            })
        }
        cellsData = newData.toList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SelectableCellType.SECTION.value) {
            SelectableControlSectionViewHolder(parent)
        } else {
            // Any type other than SECTION gets a button holder, including -1 from an out-of-range
            // position.
            SelectableControlButtonViewHolder(parent, listener)
        }
    }

    override fun getItemCount(): Int {
        return cellsData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cellData = cellsData.getOrNull(position)
        if (holder is SelectableControlSectionViewHolder) {
            holder.setup(cellData?.sectionTitle)
        } else if (holder is SelectableControlButtonViewHolder) {
            holder.setup(cellData?.selectableControl)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Returns -1 when the position is outside cellsData.
        return cellsData.getOrNull(position)?.cellType?.value ?: -1
    }
}
