/*
 * Cell holding a single reload button, inflated for the parent without being attached to it. setup
 * must run on bind to wire the button, whose tap calls onReloadButtonTapped on the listener with
 * no arguments.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemCommandReloadBinding
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandClickListener

class RecordableCommandReloadViewHolder(
    val binding: ItemCommandReloadBinding,
    val listener: RecordableCommandClickListener
) : RecyclerView.ViewHolder(binding.root) {

    constructor(
        parent: ViewGroup,
        listener: RecordableCommandClickListener
    ) : this(
        ItemCommandReloadBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ),
        listener
    )

    fun setup() {
        // Setting the handler again on rebind replaces the old one rather than adding a second.
        binding.reloadButton.setOnClickListener {
            listener.onReloadButtonTapped()
        }
    }
}
