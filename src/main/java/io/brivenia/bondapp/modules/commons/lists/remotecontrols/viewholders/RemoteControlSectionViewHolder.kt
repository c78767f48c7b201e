/*
 * Binds a section header row by showing the cell's category as its title.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemRemoteSectionBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell

class RemoteControlSectionViewHolder(val binding: ItemRemoteSectionBinding, val listener: RemoteControlsClickListener?): RemoteControlViewHolder(binding.root) {
    constructor(parent: ViewGroup, listener: RemoteControlsClickListener?): this(binding = ItemRemoteSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener = listener)

    /**
     * No cast is made here, so any RemoteControlCell can be bound, and no subscriptions are kept,
     * so a rebind only replaces the title text.
     */
    override fun setup(remoteControlCell: RemoteControlCell) {
        binding.titleTextView.text = remoteControlCell.category
    }
}
