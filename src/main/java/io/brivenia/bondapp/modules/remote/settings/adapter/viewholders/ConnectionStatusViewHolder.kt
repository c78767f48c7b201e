/*
 * Shows a device's connection state in a settings row. setup writes the label from the BondStatus
 * text resource, and onStatusChanged switches between a syncing indicator and an online or offline
 * icon. unbind passes null, which takes the offline branch.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemConnectionStatusSettingsBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem
import io.brivenia.bondapp.shared.enums.BondStatus
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible

class ConnectionStatusViewHolder(val binding: ItemConnectionStatusSettingsBinding)
    : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup)
            : this(
        ItemConnectionStatusSettingsBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemConnectionStatusSettingsBinding
    )

    override fun setup(listItem: CommonListItem) {
        // If the item is not a ConnectionStatus or its status is null, the label is left empty and
        // the offline icon is shown.
        val listItem = listItem as? SettingsItem.ConnectionStatus

        binding.valueTextView.text = listItem?.status?.let { itemView.context.getString(it.text) }
        onStatusChanged(listItem?.status)
    }

    override fun unbind() {
        binding.valueTextView.text = null
        // After this reset the offline icon stays visible rather than leaving an empty slot.
        onStatusChanged(null)
    }

    // Private

    private fun onStatusChanged(status: BondStatus?) {
        // SYNCING hides the icon with invisible() rather than gone() and shows the syncing view.
        // ONLINE and every other value, null included, hide the syncing view and show the matching
        // icon.
        when (status) {
            BondStatus.SYNCING -> {
                binding.connectedImageView.invisible()
                binding.syncingView.visible()
            }

            BondStatus.ONLINE -> {
                binding.syncingView.gone()
                binding.connectedImageView.setImageResource(R.drawable.ic_online)
                binding.connectedImageView.visible()
            }

            else -> {
                binding.syncingView.gone()
                binding.connectedImageView.setImageResource(R.drawable.ic_offline)
                binding.connectedImageView.visible()
            }
        }
    }
}
