/*
 * Lists Wi-Fi scan results with one extra "Other" row at the end. Assigning listItems redraws
 * everything. getItemCount adds the extra row, getItemViewType marks the last position for
 * OtherWifiViewHolder, and onBindViewHolder dispatches on the holder's class.
 */
package io.brivenia.bondapp.shared.cells.wifilist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import brivenia.io.bondcommons.dataclasses.WifiScanResult

class WifiListAdapter(val listener: WifiListClickListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listItems: List<WifiScanResult> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        // Depends on getItemCount: with 3 results, positions 0 to 2 are networks and position 3 is
        // the Other row.
        return if (position == itemCount - 1) OtherWifiViewHolder.VIEW_TYPE
        else WifiItemViewHolder.VIEW_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            WifiItemViewHolder.VIEW_TYPE -> WifiItemViewHolder(parent, listener)
            else -> OtherWifiViewHolder(parent, listener)
        }
    }

    override fun getItemCount(): Int {
        // An empty list shows nothing, not even the Other row.
        return if (listItems.isEmpty()) 0 else listItems.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WifiItemViewHolder) {
            holder.setup(listItems.getOrNull(position))
        } else if (holder is OtherWifiViewHolder){
            holder.setup()
        }
    }
}
