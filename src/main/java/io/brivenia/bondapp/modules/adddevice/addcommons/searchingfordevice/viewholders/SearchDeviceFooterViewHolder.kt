/*
 * Row of the device-search list built from the footer layout, with no per-item data and no click
 * handling.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSearchDeviceFooterBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem

class SearchDeviceFooterViewHolder(val binding: ItemSearchDeviceFooterBinding) : SearchDeviceViewHolder(binding.root) {

    /**
     * Inflates with the parent's context and uses the parent for layout params without attaching,
     * since RecyclerView adds the row itself.
     */
    constructor(parent: ViewGroup) : this(
        ItemSearchDeviceFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    // The footer's content is fixed by its layout.
    override fun setup(item: SearchDeviceItem?, listener: SearchDeviceClickListener?) = Unit
}
