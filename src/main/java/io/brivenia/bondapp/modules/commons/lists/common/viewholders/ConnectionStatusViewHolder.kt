/*
 * Displays a connection status row: title and value text, an optional subtitle, and an optional
 * online badge fed with the item's online status and loading flag. Every call to setup sets the
 * visibility of both optional views, so a recycled row does not keep the previous item's subtitle
 * or badge.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemConnectionStatusBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class ConnectionStatusViewHolder(
    val binding: ItemConnectionStatusBinding,
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemConnectionStatusBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun setup(listItem: CommonListItem) {
        // For an item of another type, status is null: both texts become null and the subtitle and
        // badge are hidden.
        val status = listItem as? CommonListItem.ConnectionStatus
        binding.titleTextView.text = status?.title
        binding.statusTextView.text = status?.value
        
        // Show/hide subtitle
        if (status?.subtitle != null) {
            binding.subtitleTextView.text = status.subtitle
            binding.subtitleTextView.visible()
        } else {
            binding.subtitleTextView.gone()
        }
        
        // Show/hide online badge for device status
        if (status?.onlineStatus != null) {
            binding.onlineBadgeView.update(status.onlineStatus, status.isLoading)
            binding.onlineBadgeView.visible()
        } else {
            binding.onlineBadgeView.gone()
        }
    }

    override fun unbind() {
        binding.titleTextView.text = null
        binding.statusTextView.text = null
        binding.subtitleTextView.text = null
        // The subtitle's visibility is not reset here; setup sets it again on every bind.
        binding.onlineBadgeView.gone()
    }
}
