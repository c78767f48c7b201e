/*
 * Shows one discovered Bridge Pro row with its bondID and a fixed icon, and calls the item's
 * callback when the row is tapped. unbind clears the text, the image and the click listener, so a
 * recycled view carries nothing over.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal

import android.view.LayoutInflater
import android.view.ViewGroup

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemSearchDeviceBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder

class BridgeProViewHolder(val binding: ItemSearchDeviceBinding): CommonBaseViewHolder(binding.root){

    constructor(parent: ViewGroup) : this(
        ItemSearchDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun setup(listItem: CommonListItem) {
        // An item that is not a BridgePro leaves the view untouched.
        val deviceItem = listItem as? ChooseBbpItem.BridgePro ?: return
        // A null bondID shows empty text.
        binding.textView.text = deviceItem.bondID
        binding.imageView.setImageResource(R.drawable.ic_search_bridge_pro)
        itemView.setOnClickListener {
            deviceItem.callback()
        }
    }

    override fun unbind() {
        binding.textView.text = null
        binding.imageView.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
