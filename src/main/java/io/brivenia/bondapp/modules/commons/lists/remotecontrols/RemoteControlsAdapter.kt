/*
 * Adapts a list of remote-control cells for a RecyclerView, picking a view holder per cell type
 * and passing the optional click listener to each one. Assigning items rebuilds the private cells
 * list. That list is either the items as given or the items regrouped under category headers. It
 * then triggers a full redraw. Item count, binding, view types and section names all read cells,
 * not items, so positions always refer to the displayed list.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteHeader
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlBigButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlButtonArcSliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlButtonSliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlChipButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlColorPickerViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlColorTemperatureSliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlMomentaryButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlRangeSliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlSectionViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlShadeSliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlTiltArcSliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteControlViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders.RemoteStateChipButtonViewHolder
import kotlin.math.max

class RemoteControlsAdapter(
    private val context: Context,
    private val listener: RemoteControlsClickListener?,
    var withSections: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items = listOf<RemoteControlCell>()
        set(value) {
            // The field must be stored before refreshItems runs, because cells is rebuilt by
            // reading items.
            field = value
            refreshItems()
            notifyDataSetChanged()
        }

    /**
     * The list actually shown; it equals items without sections, or adds a header before each
     * category group with them.
     */
    private var cells = listOf<RemoteControlCell>()

    private fun refreshItems() {

        cells = if (!withSections) {
            items
        } else {
            createCellsWithSections()
        }

    }

    // Drops existing section cells and inserts a header before each category group
    private fun createCellsWithSections(): List<io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell> {
        val sectionedList = mutableListOf<RemoteControlCell>()
        val filteredItems = items.filterNot { it.cellType == RemoteControlCellType.SECTION }

        // groupBy keeps categories in order of first appearance and cells in their original order
        // within each group, e.g. A(X), B(no category), C(X) gives [header X, A, C, header other,
        // B].
        filteredItems.groupBy {
            // Cells with a null category are gathered under the localized "other" string.
            it.category ?: context.getString(R.string.other)
        }.forEach { (category, actions) ->
            sectionedList.add(RemoteHeader(category))
            sectionedList.addAll(actions)
        }
        return sectionedList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // viewType comes from getItemViewType; when fromInt yields null the cell falls back to the
        // plain button holder.
        return when (RemoteControlCellType.fromInt(viewType)) {
            RemoteControlCellType.BUTTON, null -> {
                RemoteControlButtonViewHolder(parent, listener)
            }
            RemoteControlCellType.SECTION -> {
                RemoteControlSectionViewHolder(parent, listener)
            }
            RemoteControlCellType.MOMENTARY_BUTTON -> {
                RemoteControlMomentaryButtonViewHolder(parent, listener)
            }
            RemoteControlCellType.BUTTON_SLIDER -> {
                RemoteControlButtonSliderViewHolder(parent, listener)
            }
            RemoteControlCellType.FULL_CHIP_BUTTON -> {
                RemoteControlChipButtonViewHolder(parent, listener)
            }
            RemoteControlCellType.HALF_CHIP_BUTTON -> {
                // The full and half chip types share one holder class, differing only in this
                // extra argument of 2.
                RemoteControlChipButtonViewHolder(parent, listener, 2)
            }
            RemoteControlCellType.BUTTON_ARC_SLIDER -> {
                RemoteControlButtonArcSliderViewHolder(parent, listener)
            }
            RemoteControlCellType.TILT_ARC_SLIDER -> {
                // Uses the size of items, not cells, raised to at least 2, so one item gives 2 and
                // five items give 5.
                RemoteControlTiltArcSliderViewHolder(parent, listener, max(items.size, 2))
            }
            // Both shade slider types use the same holder.
            RemoteControlCellType.SHADE_SLIDER, RemoteControlCellType.MIN_SHADE_SLIDER -> {
                RemoteControlShadeSliderViewHolder(parent, listener)
            }
            RemoteControlCellType.COLOR_TEMPERATURE_SLIDER -> {
                RemoteControlColorTemperatureSliderViewHolder(parent, listener)
            }
            RemoteControlCellType.BIG_BUTTON -> {
                RemoteControlBigButtonViewHolder(parent, listener)
            }
            RemoteControlCellType.COLOR_PICKER -> {
                RemoteControlColorPickerViewHolder(parent, listener)
            }
            RemoteControlCellType.RANGE_SLIDER -> {
                RemoteControlRangeSliderViewHolder(parent, listener)
            }
            RemoteControlCellType.STATE_CHIP_BUTTON -> {
                RemoteStateChipButtonViewHolder(parent, listener)
            }
        }
    }

    override fun getItemCount() = cells.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = cells[position]

        // Only holders of type RemoteControlViewHolder are set up; any other holder is left
        // unbound.
        if (holder is RemoteControlViewHolder) {
            holder.setup(item)
        }
    }

    override fun getItemViewType(position: Int): Int {

        val item = cells.getOrNull(position)

        // An out-of-range position or a cell without a type both map to 0.
        return item?.cellType?.value ?: 0
    }

    fun getSectionName(position: Int) :String? {
        // Returns null when the position is out of range or the cell has no category.
        return cells.getOrNull(position)?.category
    }
}
