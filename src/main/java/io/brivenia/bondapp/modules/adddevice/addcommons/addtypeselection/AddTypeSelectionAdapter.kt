/*
 * Renders each card as one row and forwards item taps to the listener given at construction.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class AddTypeSelectionAdapter(val listener: AddTypeSelectionListener) :
    RecyclerView.Adapter<AddTypeSelectionViewHolder>() {

    var items: List<AddTypeCard> = emptyList()
        set(value) {
            // Every assignment redraws all rows, even with equal content, because
            // notifyDataSetChanged does no diffing.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddTypeSelectionViewHolder {
        return AddTypeSelectionViewHolder(parent, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AddTypeSelectionViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
