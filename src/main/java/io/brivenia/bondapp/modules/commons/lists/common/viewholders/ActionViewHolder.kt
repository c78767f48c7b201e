/*
 * Binds an Action item to a row with a title, an optional icon and a tap handler.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemActionBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.addRipple
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class ActionViewHolder(val binding: ItemActionBinding) : CommonBaseViewHolder(binding.root) {
  constructor(parent: ViewGroup) : this(ItemActionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun setup(listItem: CommonListItem) {
    (listItem as? CommonListItem.Action).apply {
      binding.titleTextView.text = this?.title
      itemView.contentDescription = this?.identifier
      if (this?.imageSource != null) {
        binding.iconImageView.setImageSource(this.imageSource)
        binding.iconImageView.visible()
      } else {
        binding.iconImageView.gone()
      }
      (this?.onTapped != null).let { isEnabled ->
        itemView.apply {
          isClickable = isEnabled
          isFocusable = isEnabled
          if (isEnabled) addRipple()
          else foreground = null
        }
      }
      itemView.setOnClickListener { this?.onTapped?.invoke() }
    }
  }

  /**
   * Only text, icon and listeners are reset here. Clickable state and foreground are set again on
   * the next setup.
   */
  override fun unbind() {
    binding.apply {
      titleTextView.text = null
      iconImageView.setImageDrawable(null)
      itemView.setOnClickListener(null)
      itemView.setOnLongClickListener(null)
    }
  }
}
