/*
 * Binds a fixed list of ExpandableCardItem to inflated tile layouts. Each ViewHolder takes the
 * title, the icon, the optional error text and colour, and the click action from the item at its
 * position.
 */
package io.brivenia.bondapp.shared.views.expandablecardview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.databinding.ItemExpandableCardBinding

/**
 * Shows the tiles of an [ExpandableCardView]. A tile with an error shows the error's short text
 * under its title.
 */
class ExpandableCardAdapter(
    private val items: List<ExpandableCardItem>
) : RecyclerView.Adapter<ExpandableCardAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemExpandableCardBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ExpandableCardItem) {
            binding.titleTextView.setText(item.nameRes)
            binding.iconImageView.setImageResource(item.iconRes)
            val error = item.error
            // Set on every bind, since a recycled holder may still show the previous item's error.
            // The text and colour are written only when there is an error.
            binding.errorTextView.isVisible = error != null
            if (error != null) {
                binding.errorTextView.setText(error.shorTextRes)
                binding.errorTextView.setTextColor(itemView.context.getColor(error.shortTextColorRes))
            }
            // Clicks go to this item's own onClick, which replaces the listener of the item the
            // holder showed before.
            binding.contentLayout.setOnClickListener { item.onClick() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemExpandableCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size
}
