/*
 * Binds a selectable row: a title, an optional subtitle, a check mark for the selected state, an
 * optional image, and a click handler gated by the item's enabled flag. Every field comes from a
 * Selectable cast. A non-Selectable item therefore yields empty text, a hidden subtitle and image,
 * an invisible check mark, and a disabled, faded row. unbind clears the text, the image and the
 * listener.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSelectableBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible

class SelectableViewHolder constructor(
        val binding: ItemSelectableBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) :
            this(ItemSelectableBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {

        val selectable = listItem as? CommonListItem.Selectable

        // Both parts default to empty, and trimEnd drops the separator when the subtitle is
        // missing. For example, title "Wifi" with a null subtitle gives "Wifi", not "Wifi ".
        itemView.contentDescription = "${selectable?.title ?: ""} ${selectable?.subtitle ?: ""}".trimEnd()

        binding.titleTextView.text = selectable?.title

        binding.subtitleTextView.text = selectable?.subtitle
        binding.subtitleTextView.visibility = if (selectable?.subtitle != null) View.VISIBLE else View.GONE

        // INVISIBLE rather than GONE keeps the check mark's space in the layout, so the row does
        // not shift when selection toggles.
        binding.checkMark.visibility = if (selectable?.isSelected == true) View.VISIBLE else View.INVISIBLE

        if (selectable?.imageSource != null) {

            binding.imageView.setImageSource(selectable.imageSource)
            binding.imageView.visible()
        } else {

            binding.imageView.gone()
        }

        // The enabled flag is captured once per setup. Disabled rows still get a listener, but it
        // does nothing.
        val itemEnabled = selectable?.isEnabled == true
        itemView.setOnClickListener {

            if (itemEnabled) {

                selectable?.clickListener?.invoke()
            }
        }

        // This must follow setOnClickListener, because setting a click listener makes a view
        // clickable again.
        itemView.isClickable = itemEnabled
        // Disabled rows are drawn at 40% opacity.
        binding.rootView.alpha = if (itemEnabled) 1f else 0.4f
    }

    override fun unbind() {

        binding.titleTextView.text = null
        binding.subtitleTextView.text = null
        binding.checkMark.invisible()
        binding.imageView.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
