/*
 * Adapts the list of setup hints to pager pages, binding each position's image source into an
 * ImageViewHolder.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuphints

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageViewHolder

class SetupHintsAdapter : RecyclerView.Adapter<ImageViewHolder>() {

    var items: List<SetupHintsItem> = listOf()
        set(value) {
            // Replacing the list rebinds every page through notifyDataSetChanged, whatever
            // changed.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ImageViewHolder(parent)

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(items[position].imageSource)
    }

    override fun getItemCount() = items.size
}
