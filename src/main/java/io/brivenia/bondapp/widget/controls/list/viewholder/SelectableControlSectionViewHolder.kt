/*
 * A RecyclerView holder for a section heading. The secondary constructor inflates the row for a
 * parent without attaching it to that parent, and setup writes the title; a null title leaves the
 * text empty.
 */
package io.brivenia.bondapp.widget.controls.list.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemRemoteSectionBinding

/**
 * The title of one category of selectable controls.
 */
class SelectableControlSectionViewHolder(
    val binding: ItemRemoteSectionBinding
) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemRemoteSectionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
    )

    fun setup(sectionTitle: String?) {
        binding.titleTextView.text = sectionTitle
    }
}
