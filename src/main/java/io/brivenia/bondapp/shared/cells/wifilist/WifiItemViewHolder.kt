/*
 * Shows one scanned Wi-Fi network. setup writes its SSID, picks a left signal icon from the signal
 * value, adds a right lock icon when security is set, and sends taps to onWifiSelected with that
 * result.
 */
package io.brivenia.bondapp.shared.cells.wifilist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemWifiViewHolderBinding
import brivenia.io.bondcommons.dataclasses.WifiScanResult
import brivenia.io.bondcommons.enums.WifiSecurityType

class WifiItemViewHolder(val binding: ItemWifiViewHolderBinding, val listener: WifiListClickListener?):
    RecyclerView.ViewHolder(binding.root) {
    constructor(parent: ViewGroup, listener: WifiListClickListener?) :
            this(ItemWifiViewHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    companion object {
        const val VIEW_TYPE = 0
    }

    fun setup(item: WifiScanResult?){
        item?.let {
            binding.itemTextView.text = item.ssid

            // Example: a signal of 50 picks ic_wifi_02 and 80 picks ic_wifi_03, while anything
            // below 34 or above 100 falls through to ic_wifi_01.
            val wifiIconRes = when (item.signal) {
                in 34..66 -> R.drawable.ic_wifi_02
                in 67..100 -> R.drawable.ic_wifi_03
                else -> R.drawable.ic_wifi_01
            }

            // A resource id of 0 leaves the right-hand drawable slot empty for open networks.
            val lockRes =  if (item.auth == WifiSecurityType.NONE) 0 else R.drawable.ic_lock

            binding.itemTextView.setCompoundDrawablesWithIntrinsicBounds(wifiIconRes, 0, lockRes, 0)

            itemView.contentDescription = item.ssid
            itemView.setOnClickListener {
                listener?.onWifiSelected(item)
            }
        }
    }
}
