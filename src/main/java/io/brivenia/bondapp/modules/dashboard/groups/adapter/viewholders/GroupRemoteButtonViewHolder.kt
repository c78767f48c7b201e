/*
 * Holds one list row showing a remote-control button with its name, bound from
 * GroupsItem.RemoteButton items. The secondary constructor inflates the row from the parent, and
 * the list calls setup to bind the row and unbind to clear it. It does the same binding work as
 * GroupRemoteButtonView, but on a list view holder instead of a standalone view.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup

import io.brivenia.bondapp.databinding.ItemGroupRemoteButtonBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsItem

class GroupRemoteButtonViewHolder(
    val binding: ItemGroupRemoteButtonBinding
) : CommonBaseViewHolder(binding.root) {

    // Inflates the binding through its generated static inflate method
    constructor(parent: ViewGroup) : this(
        ItemGroupRemoteButtonBinding::class.java.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java).invoke(
            null,
            LayoutInflater.from(parent.context),
            parent,
            false
        ) as ItemGroupRemoteButtonBinding
    )

    override fun setup(listItem: CommonListItem) {
        // Items of any other type, and cells that are not RemoteButton, return silently and leave
        // the previous binding in place.
        if (listItem !is GroupsItem.RemoteButton) return
        val cell = listItem.remoteControlCell as? RemoteButton ?: return
        binding.remoteControlButton.setup(cell)
        // The listener captures this item and cell until unbind clears it.
        binding.remoteControlButton.setOnClickListener {
            listItem.listener.onButtonTapped(cell)
        }
        binding.actionTextView.text = (listItem.remoteControlCell as RemoteButton).name
    }

    override fun unbind() {
        binding.remoteControlButton.unbind()
        binding.remoteControlButton.setOnClickListener(null)
    }
}
