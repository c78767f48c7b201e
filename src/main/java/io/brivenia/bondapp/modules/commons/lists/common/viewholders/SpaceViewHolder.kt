/*
 * Renders a blank spacer row whose height is the Space item's height, scaled by display density
 * into pixels. unbind resets the height to zero.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSpaceBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class SpaceViewHolder constructor(
        val binding: ItemSpaceBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) :
            this(ItemSpaceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {

        val space = listItem as? CommonListItem.Space
        // System display density is used rather than the parent's context. For example, a height
        // of 10 at density 2.625 gives 26.25, which toInt truncates to 26 px.
        val scale = Resources.getSystem().displayMetrics.density

        // A non-Space item, or a null height, gives a height of 0.
        binding.parentLayout.layoutParams.height = (scale * (space?.height ?: 0)).toInt()
    }

    override fun unbind() {

        binding.parentLayout.layoutParams.height = 0
    }
}
