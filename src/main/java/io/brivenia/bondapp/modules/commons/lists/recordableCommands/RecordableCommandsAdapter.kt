/*
 * Shows recordable commands in a RecyclerView as a flat list of cells. The list holds a header,
 * then one section cell per category followed by that category's command buttons, then optional
 * reload and continue buttons. Each data property setter rebuilds the cell list through
 * refreshCellsData and then notifies the adapter. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all read that rebuilt list. Rebuilding needs the attached RecyclerView's
 * context to resolve category titles, so data set before onAttachedToRecyclerView is not turned
 * into cells. In a grid layout, command buttons take one span and every other cell takes a full
 * row.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.enums.RecordableCellType
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.pokos.RecordableCommandCell
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandContinueViewHolder
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandReloadViewHolder
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandSectionViewHolder
import io.brivenia.bondapp.shared.extensions.getCategory
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations
import io.brivenia.bondcommons.pokos.RecordableCommand

class RecordableCommandsAdapter(val listener: RecordableCommandClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ordered cells derived from the properties below; only refreshCellsData assigns it, replacing
     * it whole.
     */
    private var cellsData: List<RecordableCommandCell> = emptyList()
    /**
     * Set on attach and cleared on detach; while it is null, refreshCellsData leaves cellsData
     * unchanged and nothing is notified.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Read directly when the header binds, so changing it neither rebuilds cells nor notifies the
     * adapter by itself.
     */
    var headerText: String? = null
    var recordableCommands: List<RecordableCommand> = emptyList()
        set(value) {
            // Unlike the two flags below, this setter rebuilds and notifies even when the new list
            // equals the old one.
            field = value
            refreshCellsData()
            // The notification goes through runAfterAllAnimations on the attached list; with no
            // list attached, nothing is notified.
            recyclerView?.let {
                it.runAfterAllAnimations {
                    this.notifyDataSetChanged()
                }
            }
        }

    var showContinueButton: Boolean = false
        set(value) {
            // The equality check skips the rebuild and full refresh when the flag is set to its
            // current value.
            if (field != value) {
                field = value
                refreshCellsData()
                recyclerView?.let {
                    it.runAfterAllAnimations {
                        this.notifyDataSetChanged()
                    }
                }
            }
        }

    var showReloadDefaultsButton: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                refreshCellsData()
                recyclerView?.let {
                    it.runAfterAllAnimations {
                        this.notifyDataSetChanged()
                    }
                }
            }
        }

    /**
     * Builds cells in display order: commands A (category X), B (Y), C (X) with both flags true
     * give header, section X, A, C, section Y, B, reload, continue. The result is stored only when
     * a context is available.
     */
    private fun refreshCellsData() {
        val cellsData = ArrayList<RecordableCommandCell>()
        cellsData.add(RecordableCommandCell(cellType = RecordableCellType.HEADER))

        recyclerView?.context?.applicationContext?.let { context ->

            // Group the commands by category, keeping their original order
            val commandsMap = LinkedHashMap<String, MutableList<RecordableCommand>>()
            // Categories keep the order in which commands first show them; a command's subtype, if
            // present, is passed to getCategory as a one-element list.
            recordableCommands.forEach {
                val title = it.command.getCategory(
                    context, it.subtype?.let { subtype ->
                        listOf(subtype)
                    }
                )
                // getOrPut opens a group the first time a title appears, so a later command with
                // the same title joins that earlier section instead of starting a new one.
                commandsMap.getOrPut(title) {
                    ArrayList()
                }.add(it)
            }
            commandsMap.forEach { map ->
                cellsData.add(
                    RecordableCommandCell(
                        cellType = RecordableCellType.SECTION,
                        title = map.key
                    )
                )
                map.value.forEach {
                    // Command cells repeat their section title next to the command.
                    cellsData.add(
                        RecordableCommandCell(
                            cellType = RecordableCellType.COMMAND_BUTTON,
                            title = map.key,
                            recordableCommand = it
                        )
                    )
                }
            }
            // Reload is placed before continue when both are shown.
            if (showReloadDefaultsButton) {
                cellsData.add(RecordableCommandCell(cellType = RecordableCellType.RELOAD_BUTTON))
            }
            if (showContinueButton) {
                cellsData.add(RecordableCommandCell(cellType = RecordableCellType.CONTINUE_BUTTON))
            }
            this.cellsData = cellsData.toList()
        }
    }

    /**
     * The else branch covers COMMAND_BUTTON and also -1, so a missing or untyped cell still gets a
     * command button holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            RecordableCellType.HEADER.value -> RecordableCommandHeaderViewHolder(parent)
            RecordableCellType.SECTION.value -> RecordableCommandSectionViewHolder(parent)
            RecordableCellType.CONTINUE_BUTTON.value -> RecordableCommandContinueViewHolder(
                parent,
                listener
            )
            RecordableCellType.RELOAD_BUTTON.value -> RecordableCommandReloadViewHolder(
                parent,
                listener
            )
            else -> RecordableCommandButtonViewHolder(parent, listener)
        }

    override fun getItemCount(): Int = cellsData.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position outside cellsData yields null, and the matched holder then receives null.
        val cell = cellsData.getOrNull(position)

        // Holders are matched by class, not by the cell's type; the header ignores the cell and
        // uses headerText.
        if (holder is RecordableCommandHeaderViewHolder) {
            holder.setup(headerText)
        } else if (holder is RecordableCommandSectionViewHolder) {
            holder.setup(cell?.title)
        } else if (holder is RecordableCommandButtonViewHolder) {
            holder.setup(cell?.recordableCommand)
        } else if (holder is RecordableCommandContinueViewHolder) {
            holder.setup()
        } else if (holder is RecordableCommandReloadViewHolder) {
            holder.setup()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // -1 marks a position with no cell or a cell with no type.
        val cell = cellsData.getOrNull(position) ?: return -1
        return cell.cellType?.value ?: -1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Span sizes are set only for a GridLayoutManager; other layout managers are left as they
        // are.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager
        layoutManager?.let {
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return getSpanSizeForCellType(position, layoutManager)
                }
            }
            // Span index caching is enabled; a span size depends only on the cell type at its
            // position.
            layoutManager.spanSizeLookup.isSpanIndexCacheEnabled = true
            recyclerView.layoutManager = layoutManager
        }

    }

    /**
     * Clearing the reference stops the setters from rebuilding or notifying for a list that is no
     * longer attached.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    // Command buttons take a single span; every other cell fills the whole row
    private fun getSpanSizeForCellType(position: Int, gridLayoutManager: GridLayoutManager): Int {
        // With spanCount 3, a header or section returns 3 and fills its row, while command buttons
        // return 1, so three share a row.
        val itemViewType = getItemViewType(position)
        return if (itemViewType == RecordableCellType.COMMAND_BUTTON.value) {
            1
        } else {
            gridLayoutManager.spanCount
        }
    }
}
