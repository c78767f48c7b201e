/*
 * Plugs ChooseBbpItem's view-holder factory into CommonListAdapter, so this list can build both
 * the common item views and Bridge Pro rows; an unknown view type yields null.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter

class ChooseBbpAdapter :CommonListAdapter() {

    override fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return ChooseBbpItem.getViewHolder(parent, viewType)
    }
}
