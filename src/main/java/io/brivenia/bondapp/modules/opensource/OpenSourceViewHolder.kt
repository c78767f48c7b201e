/*
 * Holds one inflated row. setup stores the item, shows its name and sets a click listener that
 * reports the stored item.
 */
package io.brivenia.bondapp.modules.opensource

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.databinding.ItemOpenSourceLibraryBinding

class OpenSourceViewHolder(val binding: ItemOpenSourceLibraryBinding) : RecyclerView.ViewHolder(binding.root) {

    var item: OpenSourceLibrary? = null

    constructor(parent: ViewGroup) : this(
        ItemOpenSourceLibraryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    fun setup(listener: OpenSourceClickListener, item: OpenSourceLibrary?) {
        this.item = item

        binding.titleTextView.text = item?.libraryName

        // Reads this.item when tapped, so a row bound to a null item ignores taps.
        itemView.setOnClickListener { this.item?.let { listener.onItemClicked(it) } }
    }

}
