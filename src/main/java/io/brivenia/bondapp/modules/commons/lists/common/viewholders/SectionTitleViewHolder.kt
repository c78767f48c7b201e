/*
 * Binds a section-title item to a row with a text view and an optional icon, and clears that row
 * in unbind. setup accepts any CommonListItem but reads fields only when it is a SectionTitle, so
 * any other item leaves the text null and the icon hidden.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemCommonSectionTitleBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class SectionTitleViewHolder constructor(
        val binding: ItemCommonSectionTitleBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) :
            this(ItemCommonSectionTitleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {

        val sectionTitle = listItem as? CommonListItem.SectionTitle

        binding.itemTextView.text = sectionTitle?.title

        // The null check smart-casts iconImage for setImageSource. The else branch matters because
        // a reused row may still show the icon of the item it held before.
        if (sectionTitle?.iconImage != null) {

            binding.imageView.setImageSource(sectionTitle.iconImage)
            binding.imageView.visible()
        } else {

            binding.imageView.gone()
        }
    }

    override fun unbind() {

        binding.itemTextView.text = null
        // unbind clears only the drawable and leaves visibility as it was, so the next setup call
        // decides visibility again.
        binding.imageView.setImageDrawable(null)
    }
}
