/*
 * Binds a CommonListItem.Info as a title and value row with optional icons, description and tap or
 * long-press actions. A non-Info item makes every field read as null, which yields a disabled,
 * non-clickable row with icons and description gone.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemInfoBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.addRipple
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class InfoViewHolder(
    val binding: ItemInfoBinding
) : CommonBaseViewHolder(binding.root) {

  constructor(
      parent: ViewGroup
  ) : this(ItemInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun setup(listItem: CommonListItem) {
    val info = listItem as? CommonListItem.Info
    binding.titleTextView.text = info?.title
    binding.valueTextView.text = info?.value
    // Only a linkStyle of true picks azure; null or false uses the field value color.
    binding.valueTextView.setTextColor(
        ContextCompat.getColor(
            itemView.context,
            if (info?.linkStyle == true) R.color.azure
            else R.color.field_value_text_color
        )
    )
    if (info?.isEnabled == true) {
      binding.valueTextView.alpha = 1F
    } else {
      // A disabled row dims the value to 40% opacity and replaces its text with the disabled
      // string, overriding the value set above.
      binding.valueTextView.alpha = 0.4F
      binding.valueTextView.text = itemView.context.getString(R.string.disabled)
    }
    // Each optional part is shown only when its source is non-null and is otherwise gone, so a
    // recycled row drops the previous item's icons.
    info?.titleIconSource?.also {
      binding.titleIconImageView.setImageSource(it)
      binding.titleIconImageView.visible()
    } ?: binding.titleIconImageView.gone()
    info?.valueIconSource?.also {
      binding.valueIconImageView.setImageSource(it)
      binding.valueIconImageView.visible()
    } ?: binding.valueIconImageView.gone()
    info?.description?.also {
      binding.descriptionTextView.text = it
      binding.descriptionTextView.visible()
    } ?: binding.descriptionTextView.gone()
    itemView.apply {
      // Clickability and focus follow whether onTapped exists; without it the foreground is
      // cleared to drop a ripple added for an earlier item.
      isClickable = info?.onTapped != null
      isFocusable = info?.onTapped != null
      info?.onTapped?.also {
        addRipple()
      } ?: run {
        foreground = null
      }
      setOnClickListener { info?.onTapped?.invoke() }
      // The long press is consumed only when onLongPress exists.
      setOnLongClickListener { info?.onLongPress?.also { it.invoke(); return@setOnLongClickListener true }; return@setOnLongClickListener false }
    }
  }

  override fun unbind() {
    binding.titleTextView.text = null
    binding.valueTextView.text = null
    binding.titleIconImageView.setImageDrawable(null)
    binding.valueIconImageView.setImageDrawable(null)
    binding.descriptionTextView.apply {
      text = null
      gone()
    }
    itemView.apply {
      // The listeners capture the bound item, so removing them stops a recycled view from running
      // its old actions.
      setOnClickListener(null)
      setOnLongClickListener(null)
    }
  }
}
