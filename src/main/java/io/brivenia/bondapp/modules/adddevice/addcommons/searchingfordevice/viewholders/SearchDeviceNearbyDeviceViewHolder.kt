/*
 * Row for one found device: setup shows the item's bondID and icon and sends a tap on the whole
 * row to the listener.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSearchDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem

class SearchDeviceNearbyDeviceViewHolder(val binding: ItemSearchDeviceBinding) : SearchDeviceViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemSearchDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun setup(item: SearchDeviceItem?, listener: SearchDeviceClickListener?) {
        // A null item leaves the text empty and, through the fallback on the next line, clears the
        // icon so a recycled row shows none.
        binding.textView.text = item?.bondID
        // A serial of no known type has no icon.
        item?.iconRes?.let { binding.imageView.setImageResource(it) } ?: binding.imageView.setImageDrawable(null)
        // The click listener is replaced on each setup; a tap with no item or no listener does
        // nothing.
        itemView.setOnClickListener {
            item?.let { listener?.onDeviceClicked(it) }
        }
    }
}
