/*
 * Binds one add-type card to its row: the constructor inflates the layout into the parent without
 * attaching it, and bind fills the expandable card with one entry per option, each entry reporting
 * taps to the listener.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemAddTypeSelectionBinding
import io.brivenia.bondapp.shared.views.expandablecardview.ExpandableCardItem

class AddTypeSelectionViewHolder(
    val binding: ItemAddTypeSelectionBinding,
    val listener: AddTypeSelectionListener,

    ) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup, listener: AddTypeSelectionListener) :
            this(
            ItemAddTypeSelectionBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ), listener
        )

    fun bind(item: AddTypeCard) {
        binding.cardView.setup(
            item.nameRes,
            item.items.map {
                    // This lambda parameter shadows the outer card, so the click handler passes
                    // the tapped AddTypeCardItem, not the whole card, to onItemSelected.
                    item ->
                        ExpandableCardItem(item.cardItemType.nameRes, item.cardItemType.iconRes, item.span, item.error) {
                            listener.onItemSelected(item)
                        }
            },
            isExpanded = item.isExpanded
        )
    }

}
