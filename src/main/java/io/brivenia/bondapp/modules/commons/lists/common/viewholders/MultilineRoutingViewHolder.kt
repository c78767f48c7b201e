/*
 * Shows a CommonListItem.MultilineRouting as a row with a title, an optional badge, and optional
 * subtitle and tertiary lines. setup rewrites every view on each call because a recycled holder
 * keeps the previous item's state, while unbind clears only the texts and the click listener.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemMultilineRoutingBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class MultilineRoutingViewHolder(
    val binding: ItemMultilineRoutingBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemMultilineRoutingBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
    )

    override fun setup(listItem: CommonListItem) {
        // Any other subtype casts to null. The texts then become null, the badge, subtitle and
        // tertiary take the gone() branch, and the row ends up not clickable.
        val routingListItem = listItem as? CommonListItem.MultilineRouting
        binding.titleTextView.text = routingListItem?.title

        routingListItem?.badge?.let {
            binding.badgeView.bind(it)
            binding.badgeView.visible()
        } ?: run { binding.badgeView.gone() }

        binding.subtitleTextView.text = routingListItem?.subtitle
        // A blank value such as "  " is still assigned as text, but the view takes the gone()
        // branch.
        if (routingListItem?.subtitle.isNullOrBlank()) binding.subtitleTextView.gone()
        else binding.subtitleTextView.visible()

        binding.tertiaryTextView.text = routingListItem?.tertiary
        if (routingListItem?.tertiary.isNullOrBlank()) binding.tertiaryTextView.gone()
        else binding.tertiaryTextView.visible()

        itemView.contentDescription = routingListItem?.title
        itemView.setOnClickListener { routingListItem?.callback?.invoke() }
        // This must come after setOnClickListener, which on Android makes the view clickable. A
        // null callback resets it to false.
        itemView.isClickable = routingListItem?.callback != null
    }

    override fun unbind() {
        binding.titleTextView.text = null
        binding.subtitleTextView.text = null
        binding.tertiaryTextView.text = null
        itemView.setOnClickListener(null)
    }
}
