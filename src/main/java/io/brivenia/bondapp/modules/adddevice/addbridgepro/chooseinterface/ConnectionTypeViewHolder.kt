/*
 * Binds a ConnectionTypeListItem.Type row to the search-device layout, showing an Ethernet or
 * Wi-Fi label and icon and running the item's callback on tap.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface

import android.view.LayoutInflater
import android.view.ViewGroup

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemSearchDeviceBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.shared.enums.SetupConnectionType

class ConnectionTypeViewHolder(val binding: ItemSearchDeviceBinding) :
    CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemSearchDeviceBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
    )

    override fun setup(listItem: CommonListItem) {
        // Other item kinds are ignored, and the row keeps whatever it showed before.
        if (listItem !is ConnectionTypeListItem.Type) {
            return
        }

        // Any type other than ETHERNET or WIFI gets a null label, which clears both the text and
        // the content description.
        val text =
            when (listItem.connectionType) {
                SetupConnectionType.ETHERNET -> itemView.context.getString(R.string.ethernet)
                SetupConnectionType.WIFI -> itemView.context.getString(R.string.wifi)
                else -> null
            }
        binding.textView.text = text

        // For other types no image is set, so the view keeps its previous drawable.
        when (listItem.connectionType) {
            SetupConnectionType.ETHERNET -> R.drawable.ic_ethernet_circle
            SetupConnectionType.WIFI -> R.drawable.ic_wifi_circle
            else -> null
        }?.let {
            binding.imageView.setImageResource(it)
        }

        binding.linearLayout.contentDescription = text

        // The listener calls the callback of the item bound here, so binding another item replaces
        // it.
        binding.linearLayout.setOnClickListener {
            listItem.callback.invoke()
        }
    }

    override fun unbind() {
        binding.textView.text = null
        binding.imageView.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
