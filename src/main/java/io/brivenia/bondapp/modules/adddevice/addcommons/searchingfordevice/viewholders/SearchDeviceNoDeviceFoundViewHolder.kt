/*
 * Row of the device-search list with a retry button, which setup wires to the listener's
 * onScanRetryClicked.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSearchDeviceNoDeviceFoundBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem

class SearchDeviceNoDeviceFoundViewHolder(val binding: ItemSearchDeviceNoDeviceFoundBinding) : SearchDeviceViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemSearchDeviceNoDeviceFoundBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun setup(item: SearchDeviceItem?, listener: SearchDeviceClickListener?) {
        // The item is never read, and the button's listener is replaced on each setup, so a tap
        // reaches only the latest listener; with a null one the tap does nothing.
        binding.retryButton.setOnClickListener {
            listener?.onScanRetryClicked()
        }
    }
}
