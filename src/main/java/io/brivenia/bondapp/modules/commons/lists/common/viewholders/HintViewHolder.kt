/*
 * Shows a hint item's text in one text view; an item of another type, or unbind, leaves it empty.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemHintBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class HintViewHolder(
    val binding: ItemHintBinding,
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemHintBinding.inflate(LayoutInflater.from(parent.context), parent, false),
    )

    override fun setup(listItem: CommonListItem) {
        val hint = listItem as? CommonListItem.Hint
        binding.hintTextView.text = hint?.text
    }

    override fun unbind() {
        binding.hintTextView.text = null
    }
}
