/*
 * Shows a CommonListItem.Routing as a row with a title, an optional value and secondary value, a
 * badge, and an optional tappable icon, and enables or disables the row from the item. setup
 * rewrites these on every call, while unbind clears the title, value, row listener and badge.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemRoutingBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class RoutingViewHolder(
    val binding: ItemRoutingBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemRoutingBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
    )

    override fun setup(listItem: CommonListItem) {
        // A mismatched subtype casts to null. The row is then disabled, the value, secondary value
        // and icon take the gone() branch, and the badge becomes HIDDEN.
        val routingListItem = listItem as? CommonListItem.Routing
        binding.titleTextView.text = routingListItem?.title

        binding.valueTextView.text = routingListItem?.value
        if (routingListItem?.value.isNullOrBlank()) binding.valueTextView.gone()
        else binding.valueTextView.visible()

        itemView.contentDescription = routingListItem?.title
        // The listener is set even for a null callback. Whether taps reach it is controlled by
        // isEnabled below, not by isClickable.
        itemView.setOnClickListener { routingListItem?.callback?.invoke() }

        // Only null hides the secondary value. Unlike value, a blank string stays visible.
        routingListItem?.secondaryValue?.let {
            binding.secondaryValueTextView.text = it
            binding.secondaryValueTextView.visible()
        } ?: run { binding.secondaryValueTextView.gone() }

        // Comparing with == true turns a null item or null flag into false.
        val isEnabled = routingListItem?.isEnabled == true
        itemView.isEnabled = isEnabled
        binding.titleTextView.isEnabled = isEnabled
        binding.valueTextView.isEnabled = isEnabled

        binding.upgradeBadgeView.badgeStyle = routingListItem?.badgeStyle ?: BadgeStyle.HIDDEN

        // Optional icon
        val icon = routingListItem?.iconSource
        // Checking routingListItem here lets the icon lambda use it without a safe call.
        if (routingListItem != null && icon != null) {
            binding.iconImageView.setImageSource(icon)
            binding.iconImageView.visible()
            binding.iconImageView.setOnClickListener { routingListItem.iconCallback?.invoke() }
        } else {
            binding.iconImageView.gone()
        }
    }

    override fun unbind() {
        binding.titleTextView.text = null
        binding.valueTextView.text = null
        itemView.setOnClickListener(null)
        binding.upgradeBadgeView.badgeStyle = BadgeStyle.HIDDEN
    }
}
