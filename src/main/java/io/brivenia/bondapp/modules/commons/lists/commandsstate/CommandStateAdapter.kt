/*
 * Lists command states under a single header row in a RecyclerView. Setting commandStates rebuilds
 * cellsData as one HEADER cell followed by one CELL per state, then redraws. Item count, view
 * types and binding all read cellsData. The header shows headerText, and each state row gets its
 * cell and the listener. The last row is stretched to reach the RecyclerView's bottom, using the
 * reference saved on attach.
 */
package io.brivenia.bondapp.modules.commons.lists.commandsstate

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandState
import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandStateCell
import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandStateCellType
import io.brivenia.bondapp.modules.commons.lists.commandsstate.viewholder.CommandStateViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.HeaderViewHolder

class CommandStateAdapter(
    val headerText: String, val listener: CommandStateClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var commandStates: List<CommandState> = listOf()
        set(value) {
            field = value
            // Cells must be rebuilt before notifying because getItemCount reads cellsData; an
            // empty list still yields one header row.
            refreshCellsData()
            notifyDataSetChanged()
        }

    private var cellsData: List<CommandStateCell> = listOf()
    private fun refreshCellsData() {
        val tmpCells = arrayListOf(CommandStateCell(null, CommandStateCellType.HEADER))
        commandStates.forEach {
            tmpCells.add(CommandStateCell(it, CommandStateCellType.CELL))
        }
        cellsData = tmpCells.toList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types come from CommandStateCellType values: 1 for the header and 2 for a state row. Any
        // other value, such as the -1 from getItemViewType, also gets a state holder.
        if (viewType == CommandStateCellType.HEADER.value) {
            return HeaderViewHolder(parent)
        }
        if (viewType == CommandStateCellType.CELL.value) {
            return CommandStateViewHolder(parent)
        }
        return CommandStateViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return cellsData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull keeps an out-of-range position from throwing; the header branch never uses
        // cell.
        val cell = cellsData.getOrNull(position)
        if (holder is HeaderViewHolder) {
            holder.setup(headerText)
        }
        else if (holder is CommandStateViewHolder) {
            holder.setup(cell, listener)
        }
        expandLastViewHolder(position, holder)
    }

    //expand last view holder to the bottom of the RecyclerView.
    private var recyclerView: RecyclerView? = null
    private fun expandLastViewHolder(position: Int, holder: RecyclerView.ViewHolder) {
        // Reset first because holders are recycled: a holder once stretched as the last row would
        // otherwise keep that height at another position.
        holder.itemView.minimumHeight = 0
        if (itemCount - 1 == position) {
            val lastItemView = holder.itemView
            // Before layout, bottom and height are not yet known, so the stretch waits for the
            // next layout pass, and the listener removes itself after one run.
            if (!ViewCompat.isLaidOut(lastItemView) || lastItemView.isLayoutRequested) {
                holder.itemView.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        recyclerView?.also {
                            // E.g. RecyclerView height 1000, row bottom 700, row height 100:
                            // minimumHeight becomes 400, filling the gap.
                            val remainHeight = it.height - lastItemView.bottom
                            if (remainHeight > 0) {
                                lastItemView.minimumHeight = lastItemView.height + remainHeight
                            }
                        }
                    }
                })
            } else {
                // If the adapter is not attached yet, no stretch happens.
                recyclerView?.also {
                    val remainHeight = it.height - lastItemView.bottom
                    if (remainHeight > 0) {
                        lastItemView.minimumHeight = lastItemView.height + remainHeight
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return cellsData.getOrNull(position)?.type?.value ?: -1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }
}
