/*
 * Adds one thing to the shared list adapter: it builds the view holders for paired-remote rows by
 * passing each view type to RemoteAddressListItem.getViewHolder.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter

class PairedRemotesAdapter : CommonListAdapter() {

    override fun createViewHolderOrNull(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder? {
        // Returns null when the view type matches neither a common item nor one of the three
        // remote row codes.
        return RemoteAddressListItem.getViewHolder(parent, viewType)
    }
}
