/*
 * Feeds a list of libraries into a RecyclerView. Each row gets a newly inflated holder, bound to
 * its item and the listener given at construction.
 */
package io.brivenia.bondapp.modules.opensource

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class OpenSourceAdapter(val listener: OpenSourceClickListener) : RecyclerView.Adapter<OpenSourceViewHolder>() {

    var items: List<OpenSourceLibrary> = listOf()
        set(value) {
            field = value
            // Any assignment redraws every row, even when the new list equals the old one.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpenSourceViewHolder {
        return OpenSourceViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: OpenSourceViewHolder, position: Int) {
        holder.setup(listener, items.getOrNull(position))
    }

}
