/*
 * Shows the list of remote cells in a RecyclerView, one RemoteItemViewHolder per row, and gives
 * each row the shared listener.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class RemoteListAdapter(val listener: RemoteClickListener) : RecyclerView.Adapter<RemoteItemViewHolder>() {

    var items: List<OneClickRemoteCell> = emptyList()
        set(value) {
            // Assigning a list replaces it and redraws every row.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RemoteItemViewHolder(parent)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RemoteItemViewHolder, position: Int) {
        // getOrNull yields null past the end, and setup then shows an empty row.
        holder.setup(listener, items.getOrNull(position))
    }
}
