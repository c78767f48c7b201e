/*
 * Title row of the device-search list: setup resolves the item's titleRes through the row's
 * context and shows the string.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSearchDeviceTitleBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem

class SearchDeviceTitleViewHolder(val binding: ItemSearchDeviceTitleBinding) : SearchDeviceViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemSearchDeviceTitleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    /**
     * Text is set on every bind, null included, so a recycled row never keeps an earlier title; a
     * null item counts as having no title resource.
     */
    override fun setup(item: SearchDeviceItem?, listener: SearchDeviceClickListener?) {
        // A row without a title resource shows no text.
        binding.titleTextView.text = item?.titleRes?.let { itemView.context.getString(it) }
    }
}
