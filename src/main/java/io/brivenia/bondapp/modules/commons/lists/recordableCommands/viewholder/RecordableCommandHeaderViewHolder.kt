/*
 * Holds the header row of the recordable-commands list and binds it to one optional string.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemCommonHeaderBinding

/**
 * The explanatory text above the recordable commands. It is hidden when there is no text.
 */
class RecordableCommandHeaderViewHolder(
    val binding: ItemCommonHeaderBinding
) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemCommonHeaderBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
    )

    /**
     * The text is set even when hidden; null and empty both hide the view, while text of only
     * spaces is still shown.
     */
    fun setup(headerText: String?) {
        binding.bodyTextView.text = headerText
        binding.bodyTextView.isVisible = !headerText.isNullOrEmpty()
    }
}
