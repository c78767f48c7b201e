/*
 * Shows one business card in a list row. The card view is set up once, when the holder is created,
 * with the listener, the display type and a more-vertical drawable for DEALER_CARD only. bind then
 * only pushes each card's data, so recycled rows keep that one-time setup.
 */
package io.brivenia.bondapp.shared.cells.businesscard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemBusinessCardBinding
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.views.BusinessCardViewType
import brivenia.io.bondcommons.dataclasses.BusinessCard

class BusinessCardViewHolder(val binding: ItemBusinessCardBinding, val listener: BusinessCardListener,
                             val type: BusinessCardViewType) : RecyclerView.ViewHolder(binding.root) {
    private var businessCard: BusinessCard? = null

    constructor(parent: ViewGroup, listener: BusinessCardListener, type: BusinessCardViewType)
            : this(ItemBusinessCardBinding.inflate(LayoutInflater.from(parent.context), parent, false),
        listener, type){
            binding.businessCardView.setupView(
                listener,
                type,
                if (type == BusinessCardViewType.DEALER_CARD) ImageSource.DrawableResource(R.drawable.ic_more_vert) else null)
    }
    /**
     * Called for each position: it stores the card and refreshes the view's contents without
     * changing its listener or type.
     */
    fun bind(businessCard: BusinessCard){
        this.businessCard = businessCard
        binding.businessCardView.setup(businessCard)
    }
}
