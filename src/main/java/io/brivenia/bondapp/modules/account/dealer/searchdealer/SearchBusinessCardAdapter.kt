/*
 * Shows search results as a list of business cards, with one extra loading row at the end while
 * another page is being fetched. Setting either the card list or the loading flag redraws the
 * whole list. The row count, the row type and the binding all read those two properties together,
 * so the loading row can only ever be the last row. Each card row is built with the listener and
 * card view type given to the constructor.
 */
package io.brivenia.bondapp.modules.account.dealer.searchdealer

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.shared.cells.LoadingCellViewHolder
import io.brivenia.bondapp.shared.cells.businesscard.BusinessCardViewHolder
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.views.BusinessCardViewType

import brivenia.io.bondcommons.dataclasses.BusinessCard

class SearchBusinessCardAdapter(
    val listener: BusinessCardListener,
    val type: BusinessCardViewType
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    var isLoadingPage: Boolean = false
        set(value) {
            // The field is set before the refresh so the redraw already sees the new value.
            field = value
            // A full refresh is used because turning the flag on or off adds or removes the
            // trailing row, which changes the row count.
            this.notifyDataSetChanged()
        }

    var businessCards: List<BusinessCard> = listOf()
        set(value) {
            field = value
            this.notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        // With 3 cards and loading on, the count is 4 and only position 3 is the loading row; with
        // loading off, position 3 does not exist.
        return if (isLoadingPage && position == businessCards.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM)
            BusinessCardViewHolder(
                parent,
                listener,
                type
            ) else LoadingCellViewHolder(parent)
    }

    override fun getItemCount() = businessCards.size + (if (isLoadingPage) 1 else 0)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading row is skipped here because it has no data to bind.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            // The loading cell sits after the cards, so item positions map directly to card indexes
            (holder as? BusinessCardViewHolder)?.bind(businessCards[position])
        }
    }
}
