/*
 * Binds one section title into an inflated header row, setting both the visible text and a spoken
 * description built from it.
 */
package io.brivenia.bondapp.modules.locationselector

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.databinding.ItemLocationHeaderBinding

// Holds a section header: Existing, Suggested.
class LocationHeaderViewHolder(val binding: ItemLocationHeaderBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Inflates without attaching, because RecyclerView adds the row itself.
     */
    constructor(parent: ViewGroup) :
        this(ItemLocationHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    fun setup(item: String?) {
        // On null, nothing is written, so the row keeps its earlier text and description.
        item?.let {
            itemView.contentDescription = "Header: $it"
            binding.itemTextView.text = it
        }
    }
}
