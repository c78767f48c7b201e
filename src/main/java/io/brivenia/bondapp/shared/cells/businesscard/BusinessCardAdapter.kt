/*
 * Feeds a RecyclerView with business cards, optionally preceded by one header row. Setting
 * businessCards redraws the whole list. The header row exists only when header is non-null and the
 * list is non-empty, and card positions shift by one to make room for it.
 */
package io.brivenia.bondapp.shared.cells.businesscard

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.HeaderViewHolder
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.views.BusinessCardViewType
import brivenia.io.bondcommons.dataclasses.BusinessCard

private const val TYPE_LIST_ITEM = 0
private const val TYPE_HEADER = 1

class BusinessCardAdapter(
    val listener: BusinessCardListener,
    val type: BusinessCardViewType,
    var header: String? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var businessCards: List<BusinessCard> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(parent)
        } else {
            BusinessCardViewHolder(parent, listener, type)
        }
    }

    override fun getItemCount(): Int {
        // Example: header "A" with 3 cards gives 4 rows, but header "A" with no cards gives 0, so
        // a header never shows on its own.
        return businessCards.size + if (header != null && businessCards.isNotEmpty()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            header != null && businessCards.isNotEmpty() && position == 0 -> TYPE_HEADER
            else -> TYPE_LIST_ITEM
        }
    }

    /**
     * Under a header, a card's index is its position minus one, so position 1 binds
     * businessCards[0].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HEADER -> (holder as? HeaderViewHolder)?.setup(header)
            else -> (holder as? BusinessCardViewHolder)?.bind(businessCards[position - if (header == null) 0 else 1])
        }
    }
}
