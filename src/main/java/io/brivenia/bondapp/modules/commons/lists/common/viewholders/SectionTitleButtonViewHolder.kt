/*
 * Shows a CommonListItem.SectionTitleButton as a title beside a button whose tap runs the item's
 * onButtonClicked. The row itself gets no listener.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemCommonSectionTitleButtonBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class SectionTitleButtonViewHolder(
    val binding: ItemCommonSectionTitleButtonBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup): this(
        ItemCommonSectionTitleButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun setup(listItem: CommonListItem) {
        // Another subtype casts to null, which leaves both texts null and a button whose tap does
        // nothing.
        val buttonListItem = listItem as? CommonListItem.SectionTitleButton
        binding.titleTextView.text = buttonListItem?.title
        binding.button.text = buttonListItem?.buttonText
        binding.button.setOnClickListener { buttonListItem?.onButtonClicked?.invoke() }
    }

    /**
     * Clears the button listener so a recycled holder cannot invoke the previous item's callback.
     */
    override fun unbind() {
        binding.titleTextView.text = null
        binding.button.text = null
        binding.button.setOnClickListener(null)
    }
}
