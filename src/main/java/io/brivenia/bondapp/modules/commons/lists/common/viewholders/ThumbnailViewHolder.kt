/*
 * Binds a CommonListItem.Thumbnail into a row. setup copies the title, description, image,
 * optional value text, enabled state and tap and long-press handlers onto the views. unbind clears
 * the texts, image and tap handler. An item of another subtype casts to null, so each view is
 * blanked or hidden instead of throwing.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import io.brivenia.bondapp.databinding.ItemThumbnailBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.disable
import io.brivenia.bondapp.shared.extensions.enable
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class ThumbnailViewHolder(val binding: ItemThumbnailBinding) : CommonBaseViewHolder(binding.root) {

    /**
     * Inflates the row layout against parent without attaching it, so the list decides when the
     * row is attached.
     */
    constructor(parent: ViewGroup) : this(
        ItemThumbnailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun setup(listItem: CommonListItem) {
        with(binding) {
            val thumbnail = listItem as? CommonListItem.Thumbnail
            itemView.contentDescription = thumbnail?.identifier
            // Only an explicit false disables the layout. A null item or true enables it, so a
            // reused row that was disabled is enabled again.
            if (thumbnail?.isEnabled == false) {
                parentLayout.disable()
            } else {
                parentLayout.enable()
            }
            titleTextView.text = thumbnail?.title
            descriptionTextView.text = thumbnail?.description
            descriptionTextView.isVisible = thumbnail?.description != null
            imageView.setImageSource(thumbnail?.imageSource)
            // The value shows only when it is non-null and not blank. For example, "  " hides the
            // view just as null does.
            thumbnail?.value?.let {
                if (it.isNotBlank()) {
                    valueTextView.text = it
                    valueTextView.visible()
                } else {
                    valueTextView.gone()
                }
            } ?: valueTextView.gone()
            // Each branch either sets or clears the listener, so a reused row does not keep the
            // previous item's tap handler.
            thumbnail?.onTapCallback?.let { callback ->
                itemView.setOnClickListener { callback() }
            } ?: itemView.setOnClickListener(null)

            // Returning true consumes the long press, so it does not also fire the tap listener.
            thumbnail?.onHoldCallback?.let { callback ->
                itemView.setOnLongClickListener { callback(); true }
            } ?: itemView.setOnLongClickListener(null)
        }
    }

    override fun unbind() {
        with(binding) {
            titleTextView.text = null
            descriptionTextView.text = null
            valueTextView.text = null
            valueTextView.gone()
            imageView.setImageDrawable(null)
            itemView.setOnClickListener(null)
        }
    }
}
