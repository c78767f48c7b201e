/*
 * Shows the message of a color warning item in a single text view and clears it on unbind.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemColorWarningBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class ColorWarningViewHolder(
    val binding: ItemColorWarningBinding,
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemColorWarningBinding.inflate(LayoutInflater.from(parent.context), parent, false),
    )

    override fun setup(listItem: CommonListItem) {
        // Any other item type yields null here, which blanks the message.
        val warning = listItem as? CommonListItem.ColorWarning
        binding.messageTextView.text = warning?.message
    }

    override fun unbind() {
        binding.messageTextView.text = null
    }
}
