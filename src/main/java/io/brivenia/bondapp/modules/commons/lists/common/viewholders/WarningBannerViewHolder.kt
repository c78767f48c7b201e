/*
 * Shows a warning message on a banner and colors the banner's background from the item when it
 * gives a color. unbind does nothing.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemWarningBannerBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class WarningBannerViewHolder(val binding: ItemWarningBannerBinding) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(ItemWarningBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {
        // An item of another subtype casts to null, which leaves the message text empty.
        val warningBanner = (listItem as? CommonListItem.WarningBanner)
        with(binding) {
            warningBannerTextView.text = warningBanner?.message
            warningBanner?.color?.let {
                warningBannerLayout.setBackgroundColor(it)
            }
        }
    }

    override fun unbind() { }
}
