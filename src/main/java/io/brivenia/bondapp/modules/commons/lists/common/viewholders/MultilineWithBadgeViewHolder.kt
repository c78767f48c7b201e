/*
 * Shows a CommonListItem.MultilineWithBadge as a row with a title, an optional badge and a colored
 * subtitle, and wires the tap and long-press callbacks. Each setup overwrites the texts, badge
 * visibility, subtitle color and both listeners, and unbind clears the texts and both listeners.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.databinding.ItemMultilineWithBadgeBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class MultilineWithBadgeViewHolder(
    val binding: ItemMultilineWithBadgeBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemMultilineWithBadgeBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
    )

    override fun setup(listItem: CommonListItem) {
        // Unlike MultilineRoutingViewHolder, a mismatched subtype returns at once, so the views
        // keep whatever they held before.
        val routingListItem = listItem as? CommonListItem.MultilineWithBadge ?: return

        binding.titleTextView.text = routingListItem.title

        routingListItem.badge?.let {
            binding.badgeView.bind(it)
            binding.badgeView.visible()
        } ?: run { binding.badgeView.gone() }

        binding.subtitleTextView.text = routingListItem.subtitle
        // subtitleColorRes must resolve to a color resource, or getColor throws. The color is
        // applied even when the subtitle is then hidden.
        binding.subtitleTextView.setTextColor(ContextCompat.getColor(itemView.context, routingListItem.subtitleColorRes))

        if (routingListItem.subtitle.isNullOrBlank()) binding.subtitleTextView.gone()
        else binding.subtitleTextView.visible()

        itemView.contentDescription = routingListItem.title

        itemView.setOnClickListener { routingListItem.callback?.invoke() }
        itemView.isClickable = routingListItem.callback != null

        // Without an onHoldCallback the listener is set to null, so a long-press handler left by a
        // previously bound item cannot run.
        routingListItem.onHoldCallback?.let { onHoldCallback ->
            itemView.setOnLongClickListener {
                onHoldCallback.invoke()
                // Returning true consumes the long press, so the tap callback does not also fire
                // on release.
                return@setOnLongClickListener true
            }
        }?: run { itemView.setOnLongClickListener(null) }
    }

    override fun unbind() {
        binding.titleTextView.text = null
        binding.subtitleTextView.text = null
        itemView.setOnClickListener(null)
        itemView.setOnLongClickListener(null)
    }
}
