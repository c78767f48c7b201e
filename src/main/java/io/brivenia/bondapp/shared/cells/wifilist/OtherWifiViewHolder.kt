/*
 * Renders the fixed last row of the Wi-Fi list: setup sets its label from a string resource and
 * makes a tap call onOtherWifiSelected.
 */
package io.brivenia.bondapp.shared.cells.wifilist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemOtherWifiViewHolderBinding

class OtherWifiViewHolder(val binding: ItemOtherWifiViewHolderBinding, val listener: WifiListClickListener?):
    RecyclerView.ViewHolder(binding.root) {
    constructor(parent: ViewGroup, listener: WifiListClickListener?) :
            this(ItemOtherWifiViewHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    companion object {
        // Must differ from WifiItemViewHolder.VIEW_TYPE (0), because the adapter uses this value
        // to create and bind the last row.
        const val VIEW_TYPE = 1
    }

    fun setup(){
        binding.itemTextView.text = itemView.context.getString(R.string.other_)
        itemView.setOnClickListener {
            listener?.onOtherWifiSelected()
        }
    }
}
