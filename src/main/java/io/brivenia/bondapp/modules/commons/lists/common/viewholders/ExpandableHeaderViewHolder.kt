/*
 * Shows a collapsible section header with a title, an optional subtitle and an arrow that reflects
 * the expanded state; tapping the row asks the item's callback for the opposite state. The holder
 * does not flip the arrow itself; it changes only when setup runs again with an updated item.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemCommonExpandableHeaderBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class ExpandableHeaderViewHolder(
    val binding: ItemCommonExpandableHeaderBinding,
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemCommonExpandableHeaderBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ),
    )

    override fun setup(listItem: CommonListItem) {
        val item = listItem as? CommonListItem.ExpandableHeader
        binding.titleTextView.text = item?.title
        binding.subtitleTextView.text = item?.subtitle
        binding.subtitleTextView.visibility = if (item?.subtitle != null) View.VISIBLE else View.GONE

        val arrowRes = if (item?.isExpanded == true) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down
        binding.arrowImageView.setImageResource(arrowRes)

        itemView.setOnClickListener {
            // Passes the requested new state, for example true when the item is currently
            // collapsed; an item of another type makes the tap do nothing.
            item?.callback?.invoke(!(item.isExpanded))
        }
    }

    override fun unbind() {
        binding.titleTextView.text = null
        binding.subtitleTextView.text = null
        binding.arrowImageView.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
