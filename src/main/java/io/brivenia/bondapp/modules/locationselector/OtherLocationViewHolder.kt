/*
 * Shows an extra row using the same layout as a location row. It is inflated through the binding's
 * static inflate method via reflection, and a tap calls the listener's onOtherSelected without
 * passing any name.
 */
package io.brivenia.bondapp.modules.locationselector

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemLocationBinding

class OtherLocationViewHolder(
    val binding: ItemLocationBinding,
    val listener: LocationSelectorClickListener?,
) : RecyclerView.ViewHolder(binding.root) {

    constructor(
        parent: ViewGroup,
        listener: LocationSelectorClickListener?,
    ) : this(
        ItemLocationBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemLocationBinding,
        listener
    )

    fun setup(item: String?) {
        // A null item leaves the earlier text and click listener in place.
        if (item == null) return
        binding.itemTextView.text = item
        itemView.contentDescription = item
        itemView.setOnClickListener {
            listener?.onOtherSelected()
        }
    }
}
