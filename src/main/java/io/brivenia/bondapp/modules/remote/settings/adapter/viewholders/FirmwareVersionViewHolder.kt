/*
 * Binds a firmware version row from a SettingsItem.Firmware: it sets the title and value text, a
 * row click that runs the item's optional callback, and an upgrade badge chosen from the item's
 * status. unbind resets all of these so that a reused row shows nothing left over.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemFwVersionSettingsBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem
import io.brivenia.bondapp.shared.enums.BadgeStyle

class FirmwareVersionViewHolder(val binding: ItemFwVersionSettingsBinding)
    : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup)
            : this(
        ItemFwVersionSettingsBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemFwVersionSettingsBinding
    )

    override fun setup(listItem: CommonListItem) {
        val listItem = listItem as? SettingsItem.Firmware

        binding.titleTextView.text = listItem?.title
        binding.valueTextView.text = listItem?.value
        // The listener is set even when the item is not a Firmware or has no callback; in that
        // case a tap does nothing.
        itemView.setOnClickListener { listItem?.callback?.invoke() }

        // A null status or a non-Firmware item falls back to BadgeStyle.HIDDEN; otherwise
        // fromUpgradeStatus picks the style.
        binding.upgradeBadgeView.badgeStyle =
            listItem?.status?.let { BadgeStyle.fromUpgradeStatus(it) }
                ?: BadgeStyle.HIDDEN
    }

    override fun unbind() {
        binding.titleTextView.text = null
        binding.valueTextView.text = null
        itemView.setOnClickListener(null)
        binding.upgradeBadgeView.badgeStyle = BadgeStyle.HIDDEN
    }
}
