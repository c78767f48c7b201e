/*
 * Section row holder whose only bound state is the title text set in setup.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemRemoteSectionBinding

/**
 * The title of one category of recordable commands.
 */
class RecordableCommandSectionViewHolder(
    val binding: ItemRemoteSectionBinding
) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemRemoteSectionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
    )

    /**
     * A null title clears the text, so a recycled row never shows the previous category; the view
     * stays visible either way.
     */
    fun setup(title: String?) {
        binding.titleTextView.text = title
    }
}
