/*
 * Shows one usage-history entry with a device icon and name, a subtitle made of the action and the
 * requestor, and a date. setup reads everything from the item's usageHistoryItem, falling back to
 * defaults when parts are missing. unbind clears the texts and the image.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemUsageHistoryBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.dateString
import io.brivenia.bondapp.shared.extensions.friendlyActionWithArgument
import io.brivenia.bondapp.shared.extensions.iconImageResource
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.RequestorUUID
import java.util.Locale

class UsageHistoryViewHolder(val binding: ItemUsageHistoryBinding) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(ItemUsageHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {
        val usageHistory = (listItem as? CommonListItem.UsageHistory)
        val context = itemView.context
        with(binding) {
            // Device views are filled only when a device is present. The GENERIC icon is used when
            // type is null or DeviceType.from gives null.
            usageHistory?.usageHistoryItem?.device?.let { device ->
                imageView.setImageResource(
                    (device.type?.let { DeviceType.from(it) } ?: DeviceType.GENERIC).iconImageResource
                )
                // The title is hidden when the list concerns a single device.
                titleTextView.isVisible = !usageHistory.isSingleDevice
                // Without a name, the title joins bondID and deviceID, for example "B1 : D7".
                titleTextView.text = device.name ?: "${usageHistory.usageHistoryItem.bondID} : ${device.deviceID}"
            }
            // Uses the friendly text when actionID maps to a DeviceActionType and formatting
            // yields a value. Otherwise it falls back to the raw actionID.
            val actionString =
                DeviceActionType.fromString(usageHistory?.usageHistoryItem?.actionID)?.friendlyActionWithArgument(
                    context, usageHistory?.usageHistoryItem?.argument
                )
                    ?: usageHistory?.usageHistoryItem?.actionID
            // The first two characters of the identifier name the requestor.
            val requestor =
                usageHistory?.usageHistoryItem?.identifier?.substring(0, 2)?.uppercase(Locale.ROOT)?.let { RequestorUUID.from(it).name }
                    ?: context.getString(R.string.unknown)
            // The requestor is the RequestorUUID name, or the localized unknown string when
            // identifier is null. The subtitle reads "action | requestor".
            subtitleTextView.text = "$actionString | $requestor"
            dateTextView.text = usageHistory?.usageHistoryItem?.dateString
        }
    }

    override fun unbind() {
        with(binding) {
            titleTextView.text = null
            subtitleTextView.text = null
            dateTextView.text = null
            imageView.setImageDrawable(null)
        }
    }
}
