/*
 * Shows a color swatch tinted from a color resource id and reports that same id to callback when
 * it is tapped.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.databinding.ItemRoundButtonBinding

class RoundButtonViewHolder(
    val binding: ItemRoundButtonBinding,
    val callback: (Int) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup, callback: (Int) -> Unit) : this(
        ItemRoundButtonBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        ), callback
    )

    /**
     * colorResource is a resource id. It is resolved with getColor for the tint but handed to
     * callback as the raw id.
     */
    fun bind(colorResource: Int) {
        binding.root.setOnClickListener { callback.invoke(colorResource) }
        binding.colorView.backgroundTintList =
            ColorStateList.valueOf(itemView.context.getColor(colorResource))
    }
}
