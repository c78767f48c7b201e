/*
 * Cell holding a single continue button, inflated for the parent without being attached to it.
 * setup must run on bind to wire the button, whose tap calls onContinueButtonTapped on the
 * listener with no data about the list.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemCommandContinueBinding
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandClickListener

class RecordableCommandContinueViewHolder(
    val binding: ItemCommandContinueBinding,
    val listener: RecordableCommandClickListener
) : RecyclerView.ViewHolder(binding.root) {

    constructor(
        parent: ViewGroup,
        listener: RecordableCommandClickListener
    ) : this(
        ItemCommandContinueBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ),
        listener
    )

    fun setup() {
        // setOnClickListener replaces any earlier handler, so repeated binds do not stack calls.
        binding.continueButton.setOnClickListener {
            listener.onContinueButtonTapped()
        }
    }
}
