/*
 * Shows a list of BondCellData in a RecyclerView, giving each item one BondViewHolder that is
 * built with the shared dashboard listener and bound to that item's data.
 */
package io.brivenia.bondapp.modules.commons.lists.bridges

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.BondViewHolder
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener

class BridgesListAdapter(val listener: DashboardClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<BondCellData> = listOf()
        set(value) {
            field = value
            // Any new list redraws every row with no diffing, so even an identical list rebinds
            // all cells.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored, so every row uses the same holder type.
        return BondViewHolder(parent, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items[position]
        (holder as? BondViewHolder)?.setupView(data)
    }
}
