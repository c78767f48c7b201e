/*
 * Holds the subtitle header row of the groups list, binding a GroupsItem.SubtitleHeader's subtitle
 * into a text view. When the item has the wrong type, setup reports it through BondLogger and does
 * not bind. A null subtitle hides the text view, and unbind clears the text so a reused row shows
 * no stale subtitle.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.brivenia.bondapp.databinding.ItemListHeaderSubtextBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsItem

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class TitleHeaderViewHolder(
    val parent: ViewGroup,
    val binding: ItemListHeaderSubtextBinding
) : CommonBaseViewHolder(binding.root) {

    // Inflates the binding through its generated static inflate method
    constructor(parent: ViewGroup) : this(
        parent,
        ItemListHeaderSubtextBinding::class.java.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java).invoke(
            null,
            LayoutInflater.from(parent.context),
            parent,
            false
        ) as ItemListHeaderSubtextBinding
    )

    override fun setup(listItem: CommonListItem) {
        // A wrong type is logged with a LoggerFakeException rather than thrown, so the row keeps
        // its earlier content.
        if (listItem !is GroupsItem.SubtitleHeader) BondLogger.reportError("Wrong cell type!", LoggerFakeException("Wrong cell type!"))
        else {
            with(binding) { subtitleTextView.text = listItem.subtitle }
            // A null subtitle uses GONE so the row takes no space for it; any non-null subtitle
            // makes the view visible again after an earlier null hid it.
            binding.subtitleTextView.visibility = if (listItem.subtitle == null) View.GONE else View.VISIBLE
        }
    }

    override fun unbind() {
        // Only the text is cleared; visibility is set again on the next setup.
        binding.subtitleTextView.text = null
    }
}
