/*
 * Binds a header text row, either from a plain string or from a header item that also sets
 * alignment, bold or normal styling, and an optional link callback. unbind clears the text and the
 * movement method, so links stop responding on a recycled row.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemCommonHeaderBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.helpers.LinkHelper

class HeaderViewHolder(
    val binding: ItemCommonHeaderBinding,
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemCommonHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false),
    )

    /**
     * Sets only the text; alignment, style and link handling keep whatever the last bind left.
     */
    fun setup(headerText: String?) {
        binding.bodyTextView.text = headerText
    }

    override fun setup(listItem: CommonListItem) {
        val header = listItem as? CommonListItem.Header
        // Alignment is applied only when the item provides one; otherwise the previous alignment
        // stays.
        header?.alignment?.let { binding.bodyTextView.textAlignment = it }
        binding.bodyTextView.text = header?.title
        
        // Apply bold styling if specified
        if (header?.bold == true) {
            binding.bodyTextView.setTypeface(null, Typeface.BOLD)
            binding.bodyTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.charcoal_grey))
            // The float overload of setTextSize takes scaled pixels (sp).
            binding.bodyTextView.setTextSize(17f) // Slightly larger for section headers
        } else {
            binding.bodyTextView.setTypeface(null, Typeface.NORMAL)
            binding.bodyTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_grey))
            binding.bodyTextView.setTextSize(15f) // Default size
        }
        
        header?.linkCallback?.let {
            // LinkHelper is referenced as a single shared instance, so its callback is replaced by
            // whichever header was bound last.
            binding.bodyTextView.movementMethod = LinkHelper.apply { callback = it }
        }
    }

    override fun unbind() {
        binding.bodyTextView.text = null
        binding.bodyTextView.movementMethod = null
    }
}
